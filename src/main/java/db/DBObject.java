/*
 * Maps annotated Java fields to database columns and to one compact JSON text. getFields gathers
 * the fields marked with a given annotation across the class hierarchy. DBField fields become
 * columns, named without any m_ prefix, in init, load and store. JSONField fields travel together
 * in a json column that toJSON writes and fromJSON reads back. set fills JSONField fields from
 * request parameters, and writeInput renders a matching HTML control for one field, so form edits
 * pass through the same parsers. Enums are stored as the enum class name, a dot and the constant
 * name.
 */
package db;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import web.HTMLWriter;
import web.Util;

/**
 * Helper routines for loading/storing Java objects in the database.
 */
public class DBObject {
	/**
	 * Populate object from JSON exerpt
	 */
	static public void fromJSON(Object object, String json) {
		Class object_class = object.getClass();
		// Keys are the declared field names with the m_ prefix kept, matching the member names
		// toJSON writes.
		Map<String,Field> fields = DBObject.getFields(object_class, JSONField.class);
		StringBuilder value = new StringBuilder();

		// Expects text shaped exactly like toJSON's output, with no whitespace: i starts past the
		// opening brace, and the loop's own increment steps over the comma after each value.
		for (int i=1; i<json.length(); i++) {
			// Skips the opening quote of the member name.
			i++;
			String name = json.substring(i,json.indexOf('"',i));
			// Steps over the name, its closing quote and the colon so i lands on the value; for
			// {"a":1} i goes from 2 to 5, the index of the 1.
			i+=name.length()+2;
			// A key with no matching JSONField still has its value parsed so the index stays in
			// step, but nothing is set.
			Field field = fields.get(name);
			try {
				if (json.substring(i).startsWith("null")) {
					if (field != null) {
						field.set(object, null);
					}
					i+=4;
				} else {
					value.setLength(0);
					if (json.charAt(i)=='[') {
						i = parseArray(json, i, object, field);
					} else if (json.charAt(i)=='"') {
						i = JSON.parseString(json, i, value);
						// An empty string leaves the field as it was; toJSON never writes one,
						// since it turns empty strings into null.
						if (field != null && value.length()>0) {
							field.set(object, value.toString());
						}
					} else {
						// parse a non-string value (true, false, 1.234)
						int start=i;
						// parseValue sets the field itself and returns the index just past the
						// value; the text from start to that index is then converted by the
						// field's primitive type, and other field types are left unchanged.
						i = parseValue(json, i, object, field);
						if (field != null) {
							Class<?> type = field.getType();
							if (type == boolean.class) {
								field.setBoolean(object, "true".equals(json.substring(start, i)));
							} else if (type == double.class) {
								field.setDouble(object, Double.parseDouble(json.substring(start, i)));
							} else if (type == int.class) {
								field.setInt(object, Integer.parseInt(json.substring(start, i)));
							} else if (type == float.class) {
								field.setFloat(object, Float.parseFloat(json.substring(start, i)));
							}
						}
					}
				}
			} catch (IllegalArgumentException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Fields are made accessible so that private ones can be read and set later. Superclasses are
	 * visited after the class, so if both declare an annotated field with the same name, the
	 * superclass field replaces the subclass one. The TreeMap orders fields by name, which fixes
	 * the order of JSON members and columns.
	 */
	static public Map<String,Field> getFields(Class<?> object_class, Class<? extends Annotation> annotation_class) {
		Field[] fields;
		Map<String, Field> map = new TreeMap<String, Field>();
		// The walk stops at Object, so Object's own fields are never examined, and a class with no
		// annotated fields gives an empty map.
		while (object_class != Object.class) {
			fields = object_class.getDeclaredFields();
			AccessibleObject.setAccessible(fields, true);
			for (Field field : fields) {
				if (field.getAnnotation(annotation_class) != null) {
					map.put(field.getName(), field);
				}
			}
			object_class = object_class.getSuperclass();
		}
		return map;
	}

	/**
	 * If the table does not exist, then create it
	 */
	static public void init(String table, Class<?> object_class, DBConnection db) {
		JDBCTable jdbc_table = new JDBCTable();
		Map<String,Field> fields = getFields(object_class, DBField.class);
		for (Field field : fields.values()) {
			String name = field.getName();
			if (name.startsWith("m_")) {
				name = name.substring(2);
			}
			try {
				Class<?> type = field.getType();
				if (type == boolean.class) {
					jdbc_table.add(new JDBCColumn(name, Types.BOOLEAN));
				} else if (type == int.class) {
					jdbc_table.add(new JDBCColumn(name, Types.INTEGER));
				} else if (type == float.class) {
					jdbc_table.add(new JDBCColumn(name, Types.REAL));
				} else if (type == double.class) {
					jdbc_table.add(new JDBCColumn(name, Types.DOUBLE));
				} else if (type.isEnum() || type == String.class || type == String[].class || type.isAssignableFrom(List.class)) {
					jdbc_table.add(new JDBCColumn(name, Types.VARCHAR));
				} else {
					// Any other field type stops the whole setup with an unchecked exception.
					throw new RuntimeException("unforseen type in DBObject.load");
				}
			} catch (IllegalArgumentException e) {
				throw new RuntimeException(e);
			}
		}
		db.getTable(table, true)
			.dropExtraColumns(jdbc_table, db)
			.createMissingColumns(jdbc_table, db);
	}

	/**
	 * Load the object with data from the table
	 * @return true if the select succeeds to find a record
	 */
	static public boolean load(Object object, String from, String where, DBConnection db) {
		// Only the first row of the result is loaded; any further rows are ignored.
		ResultSet rs = db.select("SELECT * FROM " + from + " WHERE " + where);
		try {
			if (rs.next()) {
				load(object, rs);
				// The statement is closed on both the found and the not-found path before
				// returning.
				rs.getStatement().close();
				return true;
			}
			rs.getStatement().close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return false;
	}

	/**
	 * Read store annotated fields of the object.
	 * Fields can set be from the DBField or the JSON column.
	 */
	static public void load(Object object, ResultSet rs) {
		// Each DBField field is read from the column whose name is the field name without a
		// leading m_.
		Map<String,Field> fields = getFields(object.getClass(), DBField.class);

		for (Field field : fields.values()) {
			String name = field.getName();
			if (name.startsWith("m_")) {
				name = name.substring(2);
			}
			try {
				Class<?> type = field.getType();
				// Stored enum text is the full enum class name, a dot and the constant, as store
				// writes it; splitting at the last dot turns pkg.Color.RED into class pkg.Color
				// and constant RED.
				if (type.isEnum()) {
					String value = rs.getString(name);
					// A null column leaves the enum field at its current value.
					if (value == null) {
						continue;
					}
					int index = value.lastIndexOf('.');
					try {
						field.set(object, Enum.valueOf((Class)Class.forName(value.substring(0,index)), value.substring(index+1)));
					} catch (ClassNotFoundException e) {
						throw new RuntimeException(e);
					}
				} else if (type == boolean.class) {
					field.setBoolean(object, rs.getBoolean(name));
				} else if (type == int.class) {
					field.setInt(object, rs.getInt(name));
				} else if (type == float.class) {
					field.setFloat(object, rs.getFloat(name));
				} else if (type == double.class) {
					field.setDouble(object, rs.getDouble(name));
				} else if (type == String.class) {
					field.set(object, rs.getString(name));
				} else if (type == String[].class) {
					// A null column leaves the array as it was. Splitting drops trailing empty
					// parts, so a,b, gives two elements, an empty string gives one empty element,
					// and an element that held a comma comes back in pieces.
					String value = rs.getString(name);
					if (value != null) {
						field.set(object, value.split(","));
					}
				} else if (type.isAssignableFrom(List.class)) {
					String value = rs.getString(name);
					if (value != null) {
						ArrayList<String> list = new ArrayList<String>();
						for (String s : value.split(",")) {
							list.add(s);
						}
						field.set(object, list);
					}
				} else {
					throw new RuntimeException("unforseen type in DBObject.load");
				}
			} catch (SQLException e) {
			} catch (IllegalArgumentException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}

		// The json column is applied after the plain columns, so a field marked for both takes the
		// JSON value; a result without that column is ignored.
		try {
			String json = rs.getString("json");
			if (json != null) {
				fromJSON(object, json);
			}
		} catch (SQLException e) {
		}
	}
	
	/**
	 * Loads class_name through the thread's context class loader, initializing it, and calls its
	 * public constructor that takes one String, passing name. An unknown class gives null; every
	 * other reflective failure, including an exception thrown by the constructor, is rethrown
	 * unchecked.
	 */
	static public Object newObject(String class_name, String name) {
		try {
			Class<?> object_class = Class.forName(class_name,
					true, Thread.currentThread().getContextClassLoader());
			return object_class.getConstructor(String.class).newInstance(name);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (ClassNotFoundException e) {
			return null;
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Generic parsing of an annotated array field from JSON
	 */
	static private int parseArray(String json, int i, Object object, Field field) {
		// With no field the component type is null: string elements are still collected and the
		// index advanced, but non-string values are dropped and nothing is set.
		Class<?> array_type = field == null ? null : field.getType().getComponentType();
		ArrayList<Object> array = new ArrayList<Object>();
		StringBuilder sb = new StringBuilder();

		if (i < json.length()) {
			// The opening bracket is optional, which lets set parse a bare request value such as
			// 1,2,3 from index 0.
			if (json.charAt(i)=='[') {
				i++;
			}
			while (json.charAt(i) != ']') {
				if (json.charAt(i) == '"') {
					// parse a string value
					sb.setLength(0);
					i = JSON.parseString(json, i, sb);
					array.add(sb.toString());
				} else {
					// parse a non-string value (true, false, 1.234)
					int start = i;
					i = JSON.parseValue(json, i);
					if (array_type == boolean.class) {
						array.add(Boolean.valueOf(json.substring(start, i)));
					} else if (array_type == double.class) {
						array.add(Double.valueOf(json.substring(start, i)));
					} else if (array_type == float.class) {
						array.add(Float.valueOf(json.substring(start, i)));
					} else if (array_type == int.class) {
						array.add(Integer.valueOf(json.substring(start, i)));
					}
				}
				// Reaching the end of the text ends a list with no brackets; for 1,2,3 read into
				// an int[] field, the values 1, 2 and 3 are collected and the loop stops here
				// instead of at a closing bracket.
				if (i == json.length()) {
					break;
				}
				if (json.charAt(i)==',') {
					i++;
				}
			}
			// When a closing bracket is present, the returned index lies just past it, so fromJSON
			// can continue at the comma that follows.
			if (i < json.length()) {
				if (json.charAt(i)==']') {
					i++;
				}
			}
		}

		try {
			// The collected boxed values are copied into a new array of the field's component
			// type, and an empty text gives a zero-length array; component types not listed leave
			// the field untouched.
			if (array_type == String.class) {
				String[] values = new String[array.size()];
				for (int k = 0, length=values.length; k < length; k++) {
					values[k] = (String)array.get(k);
				}
				field.set(object, values);
			} else if (array_type == boolean.class) {
				boolean[] values = new boolean[array.size()];
				for (int k = 0, length=values.length; k < length; k++) {
					values[k] = (Boolean)array.get(k);
				}
				field.set(object, values);
			} else if (array_type == int.class) {
				int[] values = new int[array.size()];
				for (int k = 0, length=values.length; k < length; k++) {
					values[k] = (Integer)array.get(k);
				}
				field.set(object, values);
			} else if (array_type == float.class) {
				float[] values = new float[array.size()];
				for (int k = 0, length=values.length; k < length; k++) {
					values[k] = (Float)array.get(k);
				}
				field.set(object, values);
			} else if (array_type == double.class) {
				double[] values = new double[array.size()];
				for (int k = 0, length=values.length; k < length; k++) {
					values[k] = (Double)array.get(k);
				}
				field.set(object, values);
			}
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return i;
	}

	/**
	 * Finds the end of a bare value with JSON.parseValue and converts the text in between by the
	 * field's primitive type; only the exact text true reads as boolean true. Returns the index
	 * just past the value.
	 */
	static private int parseValue(String json, int i, Object object, Field field) {
		int start = i;
		i = JSON.parseValue(json, i);
		if (field != null) {
			Class<?> type = field.getType();
			try {
				if (type == boolean.class) {
					field.setBoolean(object, "true".equals(json.substring(start, i)));
				} else if (type == double.class) {
					field.setDouble(object, Double.parseDouble(json.substring(start, i)));
				} else if (type == int.class) {
					field.setInt(object, Integer.parseInt(json.substring(start, i)));
				} else if (type == float.class) {
					field.setFloat(object, Float.parseFloat(json.substring(start, i)));
				}
			} catch (IllegalArgumentException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		return i;
	}
	
	/**
	 * Fill the object from a Request based on the JSONFields with the @JSONField tag
	 */
	static public void set(Object object, Request request) {
		Class object_class = object.getClass();
		// Parameters are named like the field without m_; fields of types not handled below are
		// ignored.
		Map<String,Field> fields = getFields(object_class, JSONField.class);
		for (Field field : fields.values()) {
			Class<?> type = field.getType();
			String name = field.getName();
			if (name.startsWith("m_")) {
				name = name.substring(2);
			}
			String value = request.getParameter(name);
			// An absent boolean parameter counts as false, since an unchecked HTML checkbox
			// submits nothing; only the exact text yes sets true.
			if (value == null && type == boolean.class) {
				value = "no";
			}
			if (value != null) {
				try {
					// Array fields take comma-separated text as writeInput renders it, parsed from
					// index 0 without brackets.
					if (type.isArray()) {
						parseArray(value, 0, object, field);
					} else if (type == boolean.class) {
						field.setBoolean(object, "yes".equals(value));
					} else if (type == int.class) {
						field.setInt(object, Integer.parseInt(value));
					} else if (type == float.class) {
						field.setFloat(object, Float.parseFloat(value));
					} else if (type == double.class) {
						field.setDouble(object, Double.parseDouble(value));
					} else if (type == String.class) {
						field.set(object, value);
					}
				} catch (NumberFormatException e) {
					throw new RuntimeException(e);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}
	
	/**
	 * Store the object into the database.
	 */
	static public int store(Object object, String table, NameValuePairs name_value_pairs, DBConnection db) {
		// The where text is built before any field values are added to name_value_pairs, so it
		// reflects only the pairs passed in.
		String where = name_value_pairs.getWhereString(db, table);

		Class<?> object_class = object.getClass();
		Map<String,Field> fields = getFields(object_class, DBField.class);
		JDBCTable jdbc_table = db.getTable(table);

		for (Field field : fields.values()) {
			String name = field.getName();
			if (name.startsWith("m_")) {
				name = name.substring(2);
			}
			// The id column is never written, and a field with no column in the existing table is
			// skipped rather than failing.
			if (name.equals("id") || jdbc_table.getColumn(name) == null) {
				continue;
			}
			Class<?> type = field.getType();
			try {
				if (type == boolean.class) {
					name_value_pairs.set(name, field.getBoolean(object) ? "true":"false");
				} else if (type == int.class) {
					name_value_pairs.set(name, field.getInt(object));
				} else if (type == float.class) {
					name_value_pairs.set(name, field.getFloat(object));
				} else if (type == double.class) {
					name_value_pairs.set(name, field.getDouble(object));
				} else if (type == String.class) {
					name_value_pairs.set(name, (String)field.get(object));
				} else if (type == String[].class) {
					name_value_pairs.set(name, Util.join(",", (String[])field.get(object)));
				} else if (type.isAssignableFrom(List.class)) {
					name_value_pairs.set(name, Util.join(",", (List)field.get(object)));
				} else if (type.isEnum()) {
					Enum<?> value = (Enum<?>)field.get(object);
					// Enums are written as the class name, a dot and the constant, such as
					// pkg.Color.RED, which load splits back at the last dot; a null enum stores
					// null.
					name_value_pairs.set(name, value == null ? null : type.getName() + "." + value.name());
				} else {
					throw new RuntimeException("unforseen type in DBObject.store");
				}
			} catch (IllegalArgumentException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}

		String json = DBObject.toJSON(object);
		// toJSON returns {} when there are no JSONField fields, so the json column is only set
		// when at least one member was written.
		if (json.length() > 2) {
			name_value_pairs.set("json", json);
		}

		return db.updateOrInsert(table, name_value_pairs, where);
	}

	/**
	 * Format the object into a JSON exerpt
	 * Fields must be marked as @JSONField.  Values are escaped.
	 */
	static public String toJSON(Object object) {
		// Member names are the declared field names with m_ kept, in the name order of getFields,
		// and no whitespace is written, which fromJSON depends on.
		StringBuilder json = new StringBuilder("{");
		Class object_class = object.getClass();
		Map<String,Field> fields = getFields(object_class, JSONField.class);
		for (Field field : fields.values()) {
			if (field.getAnnotation(JSONField.class) != null) {
				// A length of 1 means only the opening brace has been written, so a comma goes
				// before every member after the first.
				if (json.length() > 1) {
					json.append(',');
				}
				json.append('"');
				json.append(field.getName());
				json.append("\":");
				Class<?> type = field.getType();
				try {
					if (type.isArray()) {
						Class<?> array_type = type.getComponentType();
						Object array = field.get(object);
						// A null array is written as null, and the loop moves on to the next
						// field.
						if (array == null) {
							json.append("null");
							continue;
						}
						json.append('[');
						for (int i = 0, n = Array.getLength(array); i < n; i++) {
							if (i>0) {
								json.append(',');
							}
							if (array_type == boolean.class) {
								json.append(Array.getBoolean(array, i) ? "true":"false");
							} else if (array_type == int.class) {
								json.append(Array.getInt(array, i));
							} else if (array_type == float.class) {
								json.append(Array.getFloat(array, i));
							} else if (array_type == double.class) {
								json.append(Array.getDouble(array, i));
							} else {
								json.append('"');
								json.append(Util.escape((String)Array.get(array, i)));
								json.append('"');
							}
						}
						json.append(']');
					} else {
						if (type == boolean.class) {
							json.append(field.getBoolean(object) ? "true":"false");
						} else if (type == int.class) {
							json.append(field.getInt(object));
						} else if (type == float.class) {
							json.append(field.getFloat(object));
						} else if (type == double.class) {
							json.append(field.getDouble(object));
						} else if (type == String.class) {
							String value = (String)field.get(object);
							// Null and empty strings both become null, which fromJSON turns into a
							// null field.
							if (value == null || value.length() == 0) {
								json.append("null");
							} else {
								json.append('"');
								json.append(Util.escape(value));
								json.append('"');
							}
						}
					}
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
		json.append('}');
		return json.toString();
	}
	
	public static void writeInput(Object object, Field field, HTMLWriter writer) {
		// The control is named like the field without m_, so its name matches the parameter that
		// set reads.
		String name = field.getName();
		if (name.startsWith("m_")) {
			name = name.substring(2);
		}

		Class<?> type = field.getType();
		try {
			// Arrays are shown comma-joined, with strings escaped and quoted, in the form
			// parseArray accepts when set reads it back; a null array gives a text area with null
			// content.
			if (type.isArray()) {
				Class<?> array_type = type.getComponentType();
				Object array = field.get(object);
				if (array != null) {
					StringBuilder sb = new StringBuilder();
					for (int i = 0, n = Array.getLength(array); i < n; i++) {
						if (i>0) {
							sb.append(',');
						}
						if (array_type == String.class) {
							sb.append('"');
							sb.append(Util.escape((String)Array.get(array, i)));
							sb.append('"');
						} else {
							sb.append(Array.get(array, i).toString());
						}
					}
					writer.textAreaExpanding(name, null, sb.toString());
				} else {
					writer.textAreaExpanding(name, null, null);
				}
			} else if (type == boolean.class) {
				writer.checkbox(name, null, field.getBoolean(object), true);
			} else if (type == int.class) {
				writer.textInput(name, "10", Integer.toString(field.getInt(object)));
			} else if (type == float.class) {
				// Floats show exactly two decimals in the default locale, so 3.14159 appears as
				// 3.14; double fields, and any type not handled here, write no control.
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(2);
				nf.setMinimumFractionDigits(2);
				writer.textInput(name, "10", nf.format(field.getFloat(object)));
			} else if (type == String.class) {
				writer.textAreaExpanding(name, null, (String)field.get(object));
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
