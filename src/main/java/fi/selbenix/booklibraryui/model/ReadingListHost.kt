package fi.selbenix.booklibraryui.model

/** Keeps the reader's reading list on the host app's side. */
interface ReadingListHost
