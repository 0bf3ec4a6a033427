/*
 * Base event exposing the BookChapter that each subclass passes to its constructor.
 */
package com.brivalix.event

import com.brivalix.entity.BookChapter

open class VavEvent(val chapter: BookChapter)
