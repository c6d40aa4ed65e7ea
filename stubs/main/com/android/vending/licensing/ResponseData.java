/*
 * Stand-in for the licence library's ResponseData, the data that comes with the licence server's answer. The
 * stand-in server never licenses, so its answer carries no data.
 */
package com.android.vending.licensing;

/**
 * Has none of the library's fields.
 */
public class ResponseData {
}
