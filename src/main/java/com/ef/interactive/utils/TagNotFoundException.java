package com.ef.interactive.utils;

import com.ef.XMLUtils;

import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Node;

/**
 * Exception thrown when the XML output of a service does not contain
 * the needed tag.
 */
public class TagNotFoundException extends Exception{

    /**
     * Creates new exception with the specified tag name and its output.
     *
     * @param tagName the name of the tag which must be present on the output
     * @param output the service output
     */
    public TagNotFoundException(final String tagName, final Node output) {
        // The entire output node is serialized into the message, so a large output gives an
        // equally large message.
        super("Unable to find tag (" + tagName + ") in output (" +
                asString(output) + ")");
    }
    
    /**
     * Converts a node to a string.
     *
     * @param output the node to be converted
     * @return the string representation of the node
     */
    private static String asString(final Node output) {
        // If serialization fails, the constructor throws a RuntimeException and no
        // TagNotFoundException is created.
        try {
            return XMLUtils.nodeToString(output);
        } catch (TransformerException ex) {
            throw new RuntimeException("Error during transformation.", ex);
        } catch (IOException ex) {
            throw new RuntimeException("Error during transformation.", ex);
        }
    }
    

}
