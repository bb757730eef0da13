/*
 * Stores named values and serialises them as XML-like elements. String values become
 * <name>value</name> with &, < and > escaped, PrirarixDataList values are inlined through their
 * own toString, and any other value type is left out.
 */
package com.prirarix.bocompay;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * 用于封装hashmap数据附加属性
 *
 */
public class PrirarixDataMap {

	private HashMap dataMap = new HashMap();
	
	public PrirarixDataMap()
	{
	}
	
	public void setData (String dataName, String dataValue)
	{
		dataMap.put(dataName, dataValue);
	}
	
	public void setData (String dataName ,Object data)
	{
		dataMap.put(dataName, data);
	}

	public Object getData(String dataName)
	{
		return dataMap.get(dataName);
	}
	
	public boolean contains(String dataName)
	{
		return dataMap.containsKey(dataName);
	}
	
	/**
	 * 将数组转化成具有xml格式的字符串，方便送到后台进行处理
	 * 
	 * @return 该数据数组对应的字符串
	 */
	public String toString ()
	{
		// Element order follows HashMap iteration, not insertion order.
		Set s = dataMap.keySet();
		Iterator it = s.iterator();
		
		StringBuffer sBuffer = new StringBuffer();
			
		while (it.hasNext())
		{
			String n = (String)it.next();
			Object o = dataMap.get(n);
			if (o instanceof String)
			{
				sBuffer.append("<").append(n).append(">");
				// The & is escaped first so that the & in the &lt; and &gt; added afterwards is
				// not escaped again.
				sBuffer.append(PrirarixClient.replace(PrirarixClient.replace(PrirarixClient.replace((String)o, "&", "&amp;"), "<", "&lt;"), ">", "&gt;"));
				sBuffer.append("</").append(n).append(">");		
			}
			else if (o instanceof PrirarixDataList)
			{
				// A list writes its own outer tag, so the map key n is not emitted for it.
				PrirarixDataList list = (PrirarixDataList)o;
				sBuffer.append(list.toString());
			}
		}
		
		return sBuffer.toString();
	}
}
