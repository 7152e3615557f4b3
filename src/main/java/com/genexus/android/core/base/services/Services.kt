/*
 * Sends warning messages to the java.util.logging Logger named after the Services class.
 */
package com.genexus.android.core.base.services

import java.util.logging.Logger

object Services {
    object Log {
        private val logger = Logger.getLogger(Services::class.java.name)

        fun warning(message: String) = logger.warning(message)
    }
}
