package com.brivalix.entity

import java.io.Serializable

/**
 * Base of the beans that travel as intent extras.
 */
open class BrivalixData : Serializable
