package com.alvetix.dto;

/**
 * One bound statement parameter: a java.sql.Types code and its value. The two array fields are
 * read only when sqlType is Types.ARRAY.
 */
public class DBParamDTO 
{

	private int sqlType;
	private Object valueObject;
	
	private int arrayDimension;
	private int arrayElementType;
	
	public DBParamDTO()
	{
		
	}

	/**
	 * For scalar types. Both array fields stay 0.
	 */
	public DBParamDTO(int sqlType, Object valueObject)
	{
		this();
		this.sqlType = sqlType;
		this.valueObject = valueObject;
	}
	/**
	 * For Types.ARRAY. arrayElementType is VARCHAR or NUMERIC, arrayDimension is 1 or 2. The value
	 * is a String[] for dimension 1 or a String[][] for dimension 2.
	 */
	public DBParamDTO(int sqlType, Object valueObject, int arrayDimension, int arrayElementType)
	{
		this();
		this.sqlType = sqlType;
		this.valueObject = valueObject;
		this.arrayDimension = arrayDimension;
		this.arrayElementType = arrayElementType;
		
	}
	/**
	 * @return the sqlType
	 */
	public int getSqlType() {
		return sqlType;
	}

	/**
	 * @param sqlType the sqlType to set
	 */
	public void setSqlType(int sqlType) {
		this.sqlType = sqlType;
	}

	/**
	 * @return the valueObject
	 */
	public Object getValueObject() {
		return valueObject;
	}

	/**
	 * @param valueObject the valueObject to set
	 */
	public void setValueObject(Object valueObject) {
		this.valueObject = valueObject;
	}
	/**
	 * @return the arrayDimension
	 */
	public int getArrayDimension() {
		return arrayDimension;
	}

	/**
	 * @param arrayDimension the arrayDimension to set
	 */
	public void setArrayDimension(int arrayDimension) {
		this.arrayDimension = arrayDimension;
	}

	/**
	 * @return the arrayElementType
	 */
	public int getArrayElementType() {
		return arrayElementType;
	}

	/**
	 * @param arrayElementType the arrayElementType to set
	 */
	public void setArrayElementType(int arrayElementType) {
		this.arrayElementType = arrayElementType;
	}

		
	public void print() {
		System.out.println(
				this.sqlType +
				String.valueOf(this.valueObject) + 
				this.arrayDimension +
				this.arrayElementType );
		
		
	}

}
