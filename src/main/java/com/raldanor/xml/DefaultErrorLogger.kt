package com.raldanor.xml

import java.util.Stack
import javax.xml.transform.ErrorListener
import javax.xml.transform.SourceLocator
import javax.xml.transform.TransformerException
import org.apache.xml.utils.SAXSourceLocator
import org.apache.xml.utils.WrappedRuntimeException
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.xml.sax.ErrorHandler
import org.xml.sax.SAXException
import org.xml.sax.SAXParseException

/**
 * A default error handler and error listener for SAX, XSLT and XPath errors that implements all error handling methods
 * throwing the error as exception or logging them as warning.
 */
class DefaultErrorLogger(private val log: Logger = LoggerFactory.getLogger(DefaultErrorLogger::class.java)) :
	ErrorHandler,
	ErrorListener {
	// ---------------------------- Error Handler ----------------------------

	@Throws(SAXException::class)
	override fun error(exception: SAXParseException) {
		// Rethrowing after logging stops parsing even at recoverable errors. Only warnings let the
		// parse continue.
		log.error(getLocationMessage(exception), exception)
		throw exception
	}

	@Throws(SAXException::class)
	override fun fatalError(exception: SAXParseException) {
		log.error(getLocationMessage(exception), exception)
		throw exception
	}

	/**
	 * Warnings are only logged; processing continues.
	 */
	override fun warning(exception: SAXParseException) = log.warn(getLocationMessage(exception), exception)

	// ---------------------------- Error Listener ----------------------------

	@Throws(TransformerException::class)
	override fun error(exception: TransformerException) {
		// Rethrowing stops the transformation instead of letting the processor continue after a
		// recoverable error.
		log.error(getLocationMessage(exception), exception)
		throw exception
	}

	@Throws(TransformerException::class)
	override fun fatalError(exception: TransformerException) {
		log.error(getLocationMessage(exception), exception)
		throw exception
	}

	override fun warning(exception: TransformerException) = log.warn(getLocationMessage(exception), exception)

	/**
	 * Constructs the location message from an exception.
	 * Iterates over the error and all its causes to find the first cause with a locator.
	 *
	 * @param exception An error that occurred.
	 * @return The location message.
	 */
	private fun getLocationMessage(exception: Throwable): String =
		StringBuilder()
			.append(CauseChain(exception).locator()?.location() ?: "(Location Unknown)")
			.append(exception.message)
			.toString()

	/**
	 * Composes a string with the source locator information formatted as URI, line and column location.
	 */
	private fun SourceLocator.location(): String =
		StringBuilder()
			.append(publicId ?: systemId ?: "Id Unknown")
			.append("; line ")
			.append(lineNumber)
			.append("; column ")
			.append(columnNumber)
			.append(": ")
			.toString()

	/**
	 * The outermost exception is pushed first, so the innermost cause ends on top and is popped
	 * first by locator().
	 */
	private class CauseChain(exception: Throwable) : Stack<Throwable>() {
		init {
			var curCause: Throwable? = exception
			while (curCause != null) {
				push(curCause)
				curCause = cause(curCause)
			}
		}

		// Only these three types are unwrapped; any other cause type ends the chain.
		// WrappedRuntimeException is matched by exact class name, so its subclasses also end the
		// chain.
		private fun cause(exception: Throwable): Throwable? =
			when {
				exception is TransformerException -> exception.cause
				exception.javaClass.name == "org.apache.xml.utils.WrappedRuntimeException" ->
					(exception as WrappedRuntimeException).exception
				exception is SAXException -> exception.cause
				else -> null
			}

		/**
		 * Go from the top level cause to the first cause
		 *
		 * Try to extract the original cause and their locator
		 */
		fun locator(): SourceLocator? =
			when (!isEmpty()) {
				// An empty stack means no cause carried a locator, and the caller falls back to
				// "(Location Unknown)". Each pop consumes the stack, so locator() gives a result
				// only on its first call.
				false -> null
				else ->
					when (val curCause = pop()) {
						null -> null
						is TransformerException -> curCause.locator ?: locator()
						is SAXParseException -> SAXSourceLocator(curCause)
						else -> locator()
					}
			}
	}

	private fun _getLocationMessage(exception: Throwable): String {
		// go from the top level cause to the first cause
		var curCause: Throwable? = exception
		// try to extract the original cause and their locator
		var locator: SourceLocator? = null
		do {
			if (curCause is SAXParseException) {
				locator = SAXSourceLocator(curCause)
			} else if (curCause is TransformerException) {
				curCause.locator?.run {
					locator = this
				}
			}

			val nextCause: Throwable? = curCause.run {
				when {
					this is TransformerException -> this.cause
					this!!.javaClass.name == "org.apache.xml.utils.WrappedRuntimeException" ->
						(this as WrappedRuntimeException).exception
					this is SAXException -> this.exception
					else -> null
				}
			}

			curCause = nextCause
		} while (null != curCause)

		val location =
			locator?.run { "${publicId ?: systemId ?: "Id Unknown"}; line $lineNumber; column $columnNumber: " }
				?: "(Location Unknown)"

		return location + exception.message
	}
}
