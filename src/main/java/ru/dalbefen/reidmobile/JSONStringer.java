package ru.dalbefen.reidmobile;

import java.io.StringWriter;

public class JSONStringer extends JSONWriter {

 /**
  * Make a fresh JSONStringer. It can be used to build one JSON text.
  */
 public JSONStringer() {
  // The whole JSON text is built in memory.
  super(new StringWriter());
 }

 /**
  * Return the JSON text. This method is used to obtain the product of the
  * JSONStringer instance. It will return <code>null</code> if there was a
  * problem in the construction of the JSON text (such as the calls to
  * <code>array</code> were not properly balanced with calls to
  * <code>endArray</code>).
  * 
  * @return The JSON text.
  */
 @Override
public String toString() {
  // 'd' is JSONWriter's done mode. It is reached only after the outermost array or object is
  // closed, so unbalanced calls give null.
  return this.mode == 'd' ? this.writer.toString() : null;
 }
}
