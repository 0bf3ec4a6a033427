/*
 * Writes a throwable and each cause in its chain into the given StringWriter, with every stack
 * frame on its own "\tat" line and a "Caused by:" line between links. A null throwable writes
 * nothing.
 */
package com.brivalix.utils

import java.io.PrintWriter
import java.io.StringWriter

class ExceptionUtils {

    companion object {
        fun joinStackTrace(e: Throwable?, writer: StringWriter) {
            var e = e
            var printWriter: PrintWriter? = null
            try {
                printWriter = PrintWriter(writer)
                while (e != null) {
                    printWriter.println(e)

                    val trace = e.stackTrace
                    for (traceElement in trace)
                        printWriter.println("\tat $traceElement")

                    e = e.cause
                    if (e != null)
                        printWriter.println("Caused by:\r\n")
                }
            } finally {
                // StringWriter.close has no effect, so the caller can still read the text with
                // toString().
                printWriter?.close()
            }
        }
    }
}
