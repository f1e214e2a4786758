package com.raldanor.common.service;

import com.raldanor.common.utils.Utils;

import java.io.Serializable;

/**
 * An action given by its values. A void context reads as "", a void output type as "text/xml".
 */
public class BaseActionInfo implements ActionInfo, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String context;
    private final String commandType;
    private final String src;
    private final String command;
    private final String outputType;
    private final String encoding;

    public BaseActionInfo(final String name, final String context, final String commandType,
        final String src, final String command) {
        this(name, context, commandType, src, command, null, null);
    }

    public BaseActionInfo(final String name, final String context, final String commandType,
        final String src, final String command, final String outputType, final String encoding) {
        this.name = name;
        this.context = context;
        this.commandType = commandType;
        this.src = src;
        this.command = command;
        this.outputType = outputType;
        this.encoding = encoding;
    }

    @Override
    public String command() {
        return command;
    }

    @Override
    public String commandType() {
        return commandType;
    }

    @Override
    public String src() {
        return src;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String context() {
        return context == null ? "" : context;
    }

    @Override
    public String outputType() {
        return Utils.isVoid(outputType) ? "text/xml" : outputType.trim();
    }

    @Override
    public String encoding() {
        return encoding;
    }
}
