package com.zensanor.app

/** Fill-parent para el layout programático. */
private const val MATCH_PARENT = -1
