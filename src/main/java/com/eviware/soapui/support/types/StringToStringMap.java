package com.eviware.soapui.support.types;

import java.util.LinkedHashMap;

// Keeps insertion order, so that dialogs show the values in the order they were put.
public class StringToStringMap extends LinkedHashMap<String, String>
{
}
