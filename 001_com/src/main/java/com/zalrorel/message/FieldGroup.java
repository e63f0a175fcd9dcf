/*
 * Holds a named set of string values with a description; it has no behaviour of its own.
 */
package com.zalrorel.message;

import java.util.Set;

public class FieldGroup {
	String name;
	Set<String> values;
	String description;
}
