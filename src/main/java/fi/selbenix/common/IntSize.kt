package fi.selbenix.common

data class IntSize(val width: Int, val height: Int)
