package com.raldanor.util

import bsh.EvalError
import bsh.Interpreter
import bsh.Primitive
import bsh.TargetError
import java.util.Vector
import org.apache.bsf.BSFDeclaredBean
import org.apache.bsf.BSFException
import org.apache.bsf.BSFManager
import org.apache.bsf.util.BSFEngineImpl

/**
 * The BSF engine of `java` scriptlets: BeanShell, handing on what a script throws as the target of
 * the [BSFException], where the scriptlet runner looks for an EFErrorException. It lies in a package
 * that plug-in class loaders may load.
 */
class BeanShellEngine : BSFEngineImpl() {
    private val interpreter = Interpreter()

    override fun initialize(manager: BSFManager, language: String, beans: Vector<*>) {
        super.initialize(manager, language, beans)
        beans.forEach { declareBean(it as BSFDeclaredBean) }
    }

    override fun eval(source: String, line: Int, column: Int, script: Any?): Any? = try {
        Primitive.unwrap(interpreter.eval(script.toString()))
    } catch (e: TargetError) {
        throw BSFException(BSFException.REASON_EXECUTION_ERROR, "The application script threw an exception: ${e.target}", e)
    } catch (e: EvalError) {
        throw BSFException(BSFException.REASON_EXECUTION_ERROR, "BeanShell script error: $e", e)
    }

    override fun apply(source: String, line: Int, column: Int, body: Any?, names: Vector<*>, arguments: Vector<*>): Any? {
        names.forEachIndexed { i, name -> set(name.toString(), arguments[i]) }
        return eval(source, line, column, body)
    }

    override fun call(target: Any?, method: String, arguments: Array<Any?>): Any? =
        throw BSFException(BSFException.REASON_UNSUPPORTED_FEATURE, "BeanShell scriptlets have no call")

    /**
     * A bean whose name is no Java name, such as the property "ef.browser.name", can't be a variable
     * of the script: the script reads it from the environment (`raldanor.getEnvironment()`).
     */
    override fun declareBean(bean: BSFDeclaredBean) {
        if (JAVA_NAME.matches(bean.name)) set(bean.name, bean.bean)
    }

    override fun undeclareBean(bean: BSFDeclaredBean) {
        if (JAVA_NAME.matches(bean.name)) interpreter.unset(bean.name)
    }

    private fun set(name: String, value: Any?) = try {
        interpreter.set(name, value)
    } catch (e: EvalError) {
        throw BSFException(BSFException.REASON_EXECUTION_ERROR, "unable to declare ($name)", e)
    }

    private companion object {
        val JAVA_NAME = Regex("[A-Za-z_$][A-Za-z0-9_$]*")
    }
}
