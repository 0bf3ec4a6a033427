/*
 * Wraps a BookChapter in its own type so receivers can match on it.
 */
package com.brivalix.event

import com.brivalix.entity.BookChapter

class DeleteChapterEvent(chapter: BookChapter) : VavEvent(chapter)
