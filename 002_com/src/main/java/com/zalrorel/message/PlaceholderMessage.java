package com.zalrorel.message;

public class PlaceholderMessage
{
}
