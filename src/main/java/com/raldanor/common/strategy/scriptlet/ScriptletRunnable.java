package com.raldanor.common.strategy.scriptlet;

/**
 * The work of one scriptlet run, and the value the script gave.
 */
interface ScriptletRunnable extends Runnable {

    /**
     * @return the script's value, which may be null
     * @throws ScriptletError when the run failed
     */
    Object getValue();
}
