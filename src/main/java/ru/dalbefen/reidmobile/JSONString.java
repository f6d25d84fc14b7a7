package ru.dalbefen.reidmobile;

/**
 * Lets a type supply its own JSON text, which is written as returned, without escaping.
 */
public interface JSONString {

 /**
  * The <code>toJSONString</code> method allows a class to produce its own JSON
  * serialization.
  * 
  * @return A string containing a valid JSON-encoded text string.
  */
 String toJSONString();
}
