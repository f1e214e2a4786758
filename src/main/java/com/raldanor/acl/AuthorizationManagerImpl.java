package com.raldanor.acl;

import com.raldanor.common.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Authorization from the authorization.xconf files of the portal and its plug-ins. A check that
 * selects no ACL is allowed: what no ACL names is not restricted.
 */
public class AuthorizationManagerImpl implements AuthorizationManager {

    private final ACLDatabase database = new ACLDatabase();

    @Override
    public Element getAclStatus() {
        return database.asXML();
    }

    @Override
    public boolean check(ApplyACLInfo applyACLInfo, String userID, String sessionID) {
        final ApplyACLEvaluator evaluator = database.select(applyACLInfo);
        return evaluator == null || evaluator.allow(userID);
    }

    @Override
    public boolean check(ApplyACLInfo[] applyACLInfo, String userID, String sessionID) {
        for (ApplyACLInfo info : applyACLInfo) {
            if (!check(info, userID, sessionID)) {
                return false;
            }
        }
        return true;
    }

    /**
     * An element is removed when an "ef:apply-acl" child denies the user: its text is the pattern,
     * its attributes "select" the selector type (default "simple") and "action" the action checked
     * (default "execute").
     */
    @Override
    public Document applyACL(Document document, String userId, String sessionID) {
        final NodeList nodes = document.getElementsByTagNameNS("http://www.raldanor.com/2000/RaldaNor", "apply-acl");
        final List<Element> marks = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            marks.add((Element) nodes.item(i));
        }
        for (Element mark : marks) {
            final ApplyACLInfo info = new ApplyACLInfo(
                Utils.isVoid(mark.getAttribute("select")) ? "simple" : mark.getAttribute("select"),
                mark.getTextContent().trim(),
                Utils.isVoid(mark.getAttribute("action")) ? "execute" : mark.getAttribute("action"),
                document.getDocumentURI());
            final Node element = mark.getParentNode();
            if (element.getParentNode() != null && !check(info, userId, sessionID)) {
                element.getParentNode().removeChild(element);
            }
        }
        return document;
    }

    @Override
    public ACLDatabase getDatabase() {
        return database;
    }

    /**
     * The ACL documents hold no resource to release.
     */
    @Override
    public void shutdown() {
    }
}
