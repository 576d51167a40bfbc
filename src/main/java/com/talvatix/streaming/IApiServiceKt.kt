/*
 * An empty class with no members, fields or methods.
 */
package com.talvatix.streaming

class IApiServiceKt {

}
