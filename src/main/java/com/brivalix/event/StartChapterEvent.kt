/*
 * Wraps a BookChapter in its own type so receivers can match on it.
 */
package com.brivalix.event

import com.brivalix.entity.BookChapter

class StartChapterEvent(chapter: BookChapter) : VavEvent(chapter)
