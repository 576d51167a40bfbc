/*
 * Wraps a list of options whose values are integers.
 */
package com.talvatix.streaming

import java.util.ArrayList

data class OptionResponse(val result: ArrayList<OptionItemDto<Int>>)
