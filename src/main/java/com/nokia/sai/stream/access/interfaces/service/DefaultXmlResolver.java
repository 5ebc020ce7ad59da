/*
 * Reads an XML stream with StAX and flattens it into one comma-joined string of every attribute
 * value and every non-blank text node, in document order. The shared factory has external entities
 * turned off once, in the static block, before any reader is created from it.
 */
package com.nokia.sai.stream.access.interfaces.service;

import com.nokia.sai.stream.core.interfaces.IXmlResolver;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

public class DefaultXmlResolver implements IXmlResolver {
	private static javax.xml.stream.XMLInputFactory factory = javax.xml.stream.XMLInputFactory.newFactory();
	static {
		// 禁止解析外部实体
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
	}
	@Override
	public Object[] readXmlFile(String fileName ,InputStream in) throws Exception {
		// Element names are not captured: for <r a="1"><v>x</v></r> the single result is "1,x".
		XMLStreamReader reader = factory.createXMLStreamReader(in,"utf-8");
		List<String> datas = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
		while(reader.hasNext()){
			int event = reader.next();
			switch(event){
			case XMLStreamReader.START_ELEMENT:{
				int attCount = reader.getAttributeCount();
				for(int i=0;i<attCount;i++)
				{
					sb.append(reader.getAttributeValue(i));
					sb.append(",");
				}
				break;
			}
			case XMLStreamReader.CHARACTERS :{
				// Whitespace-only text between elements is skipped, but text that is kept is
				// appended untrimmed.
				if(reader.getText().trim().length()>0)
				{
					sb.append(reader.getText());
					sb.append(",");
				}
				break;
			}
			case XMLStreamReader.END_DOCUMENT :{
				reader.close();
				// Drops the trailing comma. Only END_DOCUMENT adds an entry, so the result holds
				// at most one record; a document with no attribute and no text gives none.
				if (sb.length() > 0) {
					datas.add(sb.substring(0,sb.length()-1));
				}
				break;
			}  
			}
		}
		return datas.toArray();
	}

	@Override
	public Object[] resolverXmlMessage(String message) throws Exception{
		// Returns null for every message.
		return null;
	}

}
