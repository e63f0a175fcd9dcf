/*
 * English bundle that inherits every key and text from the base bundle.
 */
package com.zalrorel.message.client;

public class LtMessageRes_en extends LtMessageRes
{
}
