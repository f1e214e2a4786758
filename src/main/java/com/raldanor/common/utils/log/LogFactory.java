package com.raldanor.common.utils.log;

/**
 * Gives the loggers of the installed logger manager. A logger taken before a manager is installed
 * follows the one installed later.
 */
public final class LogFactory {

    private static volatile RaldaNorLoggerManager manager = new ConsoleLoggerManager(1);

    private LogFactory() {
    }

    public static void setRaldaNorLoggerManager(final RaldaNorLoggerManager loggerManager) {
        manager = loggerManager;
    }

    public static Log getLog(final Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(final String name) {
        return (Log) java.lang.reflect.Proxy.newProxyInstance(Log.class.getClassLoader(), new Class<?>[] { Log.class },
                (proxy, method, args) -> {
                    try {
                        return method.invoke(manager.getLoggerFor(name), args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }
}
