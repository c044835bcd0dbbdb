/*
 * Request model with one defaulted field, so it can be built without arguments.
 */
package com.car.news

data class EmptyRequest(
    val dummy: String = ""
)
