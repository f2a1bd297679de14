/*
 * Models an address layout read from XML: an id, an optional layoutID naming another layout, and
 * rows of fields. The copy constructors duplicate rows and fields while holding the source's lock.
 * redefineRows merges each row's fields with a base Fields set and a Country, replacing each row's
 * list. gatherXTCIFlags and getFields flatten all rows in order.
 */
package de.brilaro.cewe.resources.address_layouts.xml;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Root(name = "layout")
public class Layout
{
	@Attribute
	String id;

	@Attribute
	String layoutID;

	@ElementList(entry = "row")
	List<Row> rows;

	public Layout()
	{
		rows = new ArrayList<Row>();
	}
	
	/**
	 * Rows and fields are copied in full, while the id strings are shared.
	 */
	public Layout(Layout layout)
	{
		synchronized (layout)
		{
			rows = new ArrayList<Row>();
			layoutID = layout.layoutID;
			id = layout.id;
			
			for (Row row : layout.rows)
			{
				rows.add(new Row(row));
			}
		}
	}
	
	@Root(name = "row")
	public static class Row
	{
		@ElementList(entry = "field")
		List<Field> fields;

		public Row()
		{
			fields = new ArrayList<Field>();
		}
		
		public Row(Row row)
		{
			synchronized (row)
			{
				fields = new ArrayList<Field>();
				for (Field rhsField : row.fields)
				{
					fields.add(new Field(rhsField));
				}
			}
		}
		
		/**
		 * Returns the live list, so a caller's changes alter the row. Only a null list yields a
		 * fresh empty list, and that list is not stored.
		 */
		public List<Field> getFields()
		{
			if (fields != null)
			{
				return fields;
			}
			return new ArrayList<Field>();
		}

		public void setFields(List<Field> fields)
		{
			this.fields = fields;
		}
		
		/**
		 * For each field, a same-named base field is copied and the row's non-null attributes are
		 * laid over it, while a field with no base entry is kept as is. For example, base street
		 * with maxlength 40 and row street with width 50% give one Field with both. The list is
		 * replaced rather than edited, so earlier references still see the old fields.
		 */
		public synchronized void redefineFields(Field.Fields oldFields, Country country)
		{
			List<Field> thisFields = fields;
			fields = new ArrayList<Field>();
			for (Field thisField : thisFields)
			{
				Field oldField = oldFields.getField(thisField.getName());
				Field newField = thisField;
				if (oldField != null)
				{
					newField = new Field(oldField);
					newField.overrideWith(thisField);
				}
				newField.overrideWith(country);
				
				fields.add(newField);
			}
		}
	}
	
	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getLayoutID()
	{
		return layoutID;
	}

	public void setLayoutID(String layoutID)
	{
		this.layoutID = layoutID;
	}

	public List<Row> getRows()
	{
		return rows;
	}

	public void setRows(List<Row> rows)
	{
		this.rows = rows;
	}

	public synchronized void redefineRows(Field.Fields oldFields, Country country)
	{
		for (Row row : rows)
		{
			row.redefineFields(oldFields, country);
		}
	}
	
	/**
	 * Duplicates are kept, so two house_no fields add separate_street twice.
	 */
	public synchronized String[] gatherXTCIFlags()
	{
		ArrayList<String> list = new ArrayList<String>(16);
		
		for (Row row : rows)
		{
			synchronized (row)
			{
				for(Field field : row.getFields())
				{
					synchronized (field)
					{
						list.addAll(Arrays.asList(field.getXTCIFlags()));
					}
				}
			}
		}
		
		return list.toArray(new String[list.size()]);
	}
	
	public synchronized Field[] getFields()
	{
		ArrayList<Field> list = new ArrayList<Field>();
		for(Row r : rows)
		{
			for(Field f : r.getFields())
			{
				list.add(f);
			}
		}
		
		return list.toArray(new Field[list.size()]);
	}
}
