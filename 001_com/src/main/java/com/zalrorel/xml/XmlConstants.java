/*
 * Shared characters and strings for the XML package: a UTF-8 declaration header, encoding and
 * boolean names, and element and attribute names compared exactly against document text, so each
 * spelling here must match the documents as written. NODE_NAME and NODE_NAME_ALT,
 * NUMBER_FORMATTING and NUMBER_FORMATTING_ALT, and OTHER_INFORMATIONS and OTHER_INFORMATIONS_ALT
 * hold identical values. XmlElement2.removeOtherInformation keeps the attributes of
 * OTHER_INFORMATIONS elements and detaches the first such child.
 */
package com.zalrorel.xml;

public interface XmlConstants {
	char COLON_CHAR = ':';
	char SEMICOLON_CHAR = ';';
	char NEWLINE_CHAR = '\n';
	char COMMA_CHAR = ',';
	
	String XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>";
	String ENCODING_UTF8 = "UTF-8";
	String EMPTY_STRING = "";
	String NOT_FOUND = "Not Found";
	String TRUE_STRING = "true";
	String FALSE_STRING = "false";
	
	String OTHER_INFORMATIONS = "OtherInformations";
	String SPLIT_SIZE = "SplitSize";
	String DEFAULTABLE = "defaultable";
	String SPECIABLE = "speciable";
	String DISPLAYABLE = "displayable";
	String SELECTABLE = "selectable";
	String IGNORE = "ignore";
	String ANCHOR = "anchor";
	String VALUE = "value";
	String NODE_NAME = "nodeName";
	String DATE_FORMAT = "DateFormat";
	String TIME_FORMAT = "TimeFormat";
	String NUMBER_FORMAT = "NumberFormat";
	String FORMAT = "Format";
	String NODE_NAME_ALT = "nodeName";
	String NUMBER_FORMATTING = "NumberFormating";
	String NEWLINE_STRING = "\n";
	String IS_REPEATABLE = "isRepetable";
	String DATE_FORMATTING = "DateFormating";
	String INCOMPLETE_DATE_FORMATTING = "IncompleteDateFormating";
	String INTERVAL_DATE_FORMATTING = "IntervalDateFormating";
	String TIME_FORMATTING = "TimeFormating";
	String NUMBER_FORMATTING_ALT = "NumberFormating";
	String DEFAULT_ANCHOR = "defaultAnchor";
	String CHANGE_SIGN = "changeSign";
	String REQUIRED = "required";
	String NOT = "not";
	String CAN = "can";
	String MUST = "must";
	/**
	 * Each combined value is CAN or MUST, one space, then single or multiple.
	 */
	String CAN_SINGLE = "can single";
	String CAN_MULTIPLE = "can multiple";
	String MUST_SINGLE = "must single";
	String MUST_MULTIPLE = "must multiple";
	String CELL = "cell";
	String SELECTION_VALUE = "selectionvalue";
	String OTHER_INFORMATIONS_ALT = "OtherInformations";

}
