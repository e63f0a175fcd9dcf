/*
 * Checked exception that carries only a message.
 */
package com.zalrorel.message.util;

public class PsException extends Exception{

    public PsException(String message) {
        super(message);
    }   
    
}
