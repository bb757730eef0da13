/*
 * Holds an ordered list of PrirarixDataMap records and renders it as nested XML-like text. The
 * outer element is named listName, and each record is wrapped in an element named infoName.
 * PrirarixDataMap.toString inlines this output when one of its values is a list.
 */
package com.prirarix.bocompay;

import java.util.ArrayList;

/**
 * 用于封装list数组
 * 
 *
 */
public class PrirarixDataList {

	/**
	 * Both names default to empty, so an unset list prints as "<></>".
	 */
	private String listName = "";
	private String infoName = "";
	private ArrayList dataList = new ArrayList();
	
	public PrirarixDataList()
	{
	}
	
	public ArrayList getDataList() {
		return dataList;
	}
	public void setDataList(ArrayList dataList) {
		this.dataList = dataList;
	}
	public String getInfoName() {
		return infoName;
	}
	public void setInfoName(String infoName) {
		this.infoName = infoName;
	}
	public String getListName() {
		return listName;
	}
	public void setListName(String listName) {
		this.listName = listName;
	}
	
	public void setData (PrirarixDataMap dataMap)
	{
		dataList.add(dataMap);
	}

	public PrirarixDataMap getData (int i)
	{
		// Throws ClassCastException if a list given to setDataList holds anything other than
		// PrirarixDataMap, and IndexOutOfBoundsException outside 0..size-1.
		return (PrirarixDataMap)dataList.get(i);
	}
	
	/**
	 * 将数组转化成具有xml格式的字符串，方便送到后台进行处理
	 * 
	 * @return 该数据数组对应的字符串
	 */
	public String toString() {
		
		// Tag names are written unescaped. For example, listName "rows", infoName "row" and one
		// map {id=7} give <rows><row><id>7</id></row></rows>.
		StringBuffer sBuffer = new StringBuffer("");

		sBuffer.append("<").append(listName).append(">");
		for(int i = 0;i < dataList.size();++i)
		{
			PrirarixDataMap map = (PrirarixDataMap)(dataList.get(i));
			sBuffer.append("<").append(infoName).append(">");
			sBuffer.append(map.toString());
			sBuffer.append("</").append(infoName).append(">");
		}
		sBuffer.append("</").append(listName).append(">");
	
		return sBuffer.toString();
	}
}
