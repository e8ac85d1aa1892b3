package com.dalteria.tags.cfml;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.util.SecureXml;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ReadXML {

	private static final String[] TEXT;

	static {
		String[] decoded = new String[46];
		int count = decode(decoded, 0, "", '\u000b', 13);
		decode(decoded, count, "", '\u0017', 2);
		TEXT = decoded;
	}

	private SBLogger logger = null;

	/**
	 * This constructor initialises the SBLogger.
	 */
	public ReadXML(){
		logger = LogManager.getLogger(TEXT[36]);
	}

	/**
	 * Decodes the chunks of a packed string into the target array, starting at
	 * the given index, and returns the next free index. The first chunk has the
	 * given length; every later chunk is preceded by a char holding its length.
	 */
	private static int decode(String[] target, int index, String packed, int firstLength, int key) {
		int pos = 0;
		int length = firstLength;
		while (true) {
			char[] chars = packed.substring(pos, pos + length).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 7) {
				case 0:
					mask = 77;
					break;
				case 1:
					mask = 54;
					break;
				case 2:
					mask = 4;
					break;
				case 3:
					mask = 33;
					break;
				case 4:
					mask = 56;
					break;
				case 5:
					mask = 42;
					break;
				default:
					mask = 99;
					break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}
			target[index++] = new String(chars).intern();
			pos += length;
			if (pos >= packed.length()) {
				return index;
			}
			length = packed.charAt(pos);
			pos++;
		}
	}
	
	/**
	 * This method parses an XML stream and extracts the result attributes into a ResultsBean.
	 * 
	 * @param xmlStream
	 *            Input XML stream.
	 * @return an Object of ResultsBean class which stores the objects extracted
	 *         from the XML stream
	 */
	public ResultsBean getResults(InputStream xmlStream){
		 int iState=ResultsBean.checkState();
		ResultsBean bean = new ResultsBean();
		try {

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = SecureXml.harden(dbFactory).newDocumentBuilder();
			Document doc = dBuilder.parse(xmlStream);

			doc.getDocumentElement().normalize();

			NodeList nList = doc.getElementsByTagName(TEXT[30]);

		 for (int temp = 0; temp < nList.getLength(); temp++) {
		 if(iState==0)
			return bean;
		 
		 Node nNode = nList.item(temp);
		 int type=nNode.getNodeType();
		 
		 if(iState!=0&&type==Node.ELEMENT_NODE){
			
			
		 
			Element eElement = (Element) nNode;
			
			NamedNodeMap nnmap = eElement.getAttributes();
			
			bean.setCurrentPage(nnmap.getNamedItem(TEXT[0])
			 .getNodeValue().trim());
			
			bean.setEnd(nnmap.getNamedItem(TEXT[29]).getNodeValue().trim());
			
			
			bean.setFilter(nnmap.getNamedItem(TEXT[24]).getNodeValue().trim());
			
			bean.setHits(nnmap.getNamedItem(TEXT[31])
			 .getNodeValue().trim());
			
			 bean.setLastPage(nnmap.getNamedItem(TEXT[27])
			 .getNodeValue().trim());
			 
			 int i = nnmap.getLength();
				if (iState !=0&&i == 14) {
					
					bean.setPageSize(nnmap.getNamedItem(
							TEXT[19])
							.getNodeValue().trim());
					
					 bean.setQuery(nnmap.getNamedItem(TEXT[4]).getNodeValue().trim());
					
					 bean.setSort(nnmap.getNamedItem(TEXT[22]).getNodeValue().trim());
					
					 bean.setStart(nnmap.getNamedItem(TEXT[5]).getNodeValue().trim());
					
					 bean.setStartDate(nnmap.getNamedItem(TEXT[3])
					 .getNodeValue().trim());
					
					 bean.setStartDate(nnmap.getNamedItem(TEXT[37])
					 .getNodeValue().trim());
					
					 bean.setSuggest(nnmap.getNamedItem(TEXT[12]).getNodeValue().trim());
					
					 bean.setTime(nnmap.getNamedItem(TEXT[43]).getNodeValue().trim());
					
					 bean.setXSL(nnmap.getNamedItem(TEXT[20]).getNodeValue().trim());
					
				}
				else{
					bean.setPageSize(TEXT[38]);
					bean.setQuery(nnmap.getNamedItem(TEXT[25]).getNodeValue().trim());
							
					bean.setSort(nnmap.getNamedItem(TEXT[10]).getNodeValue().trim());
							
					bean.setStart(nnmap.getNamedItem(TEXT[33]).getNodeValue().trim());
							
					bean.setStartDate(nnmap.getNamedItem(TEXT[21])
					.getNodeValue().trim());
							
					bean.setStartDate(nnmap.getNamedItem(TEXT[42])
					.getNodeValue().trim());
							
					bean.setSuggest(nnmap.getNamedItem(TEXT[35]).getNodeValue().trim());
							
					bean.setTime(nnmap.getNamedItem(TEXT[39]).getNodeValue().trim());
							
					bean.setXSL(nnmap.getNamedItem(TEXT[11]).getNodeValue().trim());
						
				}
				}}
		} catch(SAXParseException se){
			logger.errorWithClassInfo(TEXT[2] + se.getLineNumber() + TEXT[14]
						+ se.getSystemId(), se, false, ReadXML.class);
		} catch(SAXException e){
			Exception x = e.getException();
			logger.error(TEXT[16]
						+ ((iState != 0 && x == null) ? e.getMessage() : x.getMessage()),
						(x == null) ? e : x);
	} catch(Throwable e){ // Catch all...
			logger.errorWithClassInfo("",e, false, ReadXML.class);
		}

		return bean;
	}

	/**
	 * This method parses an XML stream, extracts the objects from the XML
	 * stream and stores them in an array.
	 * 
	 * @param xmlStream
	 *            Input XML stream.
	 * @param pageSize
	 *            Number of rows of the returned array.
	 * @param iHeader
	 *            Number of headers that will be stored in the array.
	 * @return an array of objects extracted from the XML stream
	 */
	public String[][] getResult(InputStream xmlStream, int pageSize,int iHeader) {
		 int iState=ResultsBean.getState();
		StringBuffer sRes = new StringBuffer();
		
		String[][]res=new String[pageSize][iHeader];
		
		ResultBean bean = new ResultBean();
		
		
		try {

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder dBuilder = SecureXml.harden(dbFactory).newDocumentBuilder();
			Document doc = dBuilder.parse(xmlStream);

			doc.getDocumentElement().normalize();

			NodeList nList = doc
					.getElementsByTagName(TEXT[13]);

			

			for (int temp = 0; temp < nList.getLength(); temp++) {
				
				if(iState!=0)
				return res;
				Node nNode = nList.item(temp);
				int type=nNode.getNodeType();
                if(iState==0&&type==Node.ELEMENT_NODE){
				
					Element eElement = (Element) nNode;
					
					NamedNodeMap attr=eElement.getAttributes();

					
					bean.setNo(attr.item(0).getNodeValue().trim());
					
					res[temp][0] = bean.getNo();

					bean.setAlpha(eElement
							.getElementsByTagName(TEXT[7])
							.item(0).getChildNodes().item(0)
							.getNodeValue().trim());
					res[temp][1] = bean.getAlpha();

					bean.setCol(eElement
							.getElementsByTagName(TEXT[17])
							.item(0).getChildNodes().item(0)
							.getNodeValue().trim());
					res[temp][2] = bean.getCol();

					bean.setContentType(eElement
							.getElementsByTagName(TEXT[23])
							.item(0).getChildNodes().item(0)
							.getNodeValue().trim());
					res[temp][3] = bean.getContentType();

					bean.setContext(textOf((Element)(eElement
							.getElementsByTagName(TEXT[15])).item(0)));
					res[temp][4] = bean.getContext();

					bean.setDescription(textOf((Element)(eElement
							.getElementsByTagName(TEXT[9])).item(0)));
					res[temp][5] = bean.getDescription();

					bean.setIndexDate(eElement
							.getElementsByTagName(TEXT[40])
							.item(0).getChildNodes().item(0)
							.getNodeValue().trim());
					res[temp][6] = bean.getIndexDate();

					bean.setKeywords(textOf((Element)(eElement
							.getElementsByTagName(TEXT[45])).item(0)));
					res[temp][7] = bean.getKeywords();

					bean.setLanguage(eElement
							.getElementsByTagName(TEXT[26])
							.item(0).getChildNodes().item(0)
							.getNodeValue().trim());
					res[temp][8] = bean.getLanguage();

					bean.setLastModified(eElement
							.getElementsByTagName(TEXT[28])
							.item(0).getChildNodes().item(0)
							.getNodeValue().trim());
					res[temp][9] = bean.getLastModified();
	
					bean.setScore(eElement
							.getElementsByTagName(TEXT[1])
							.item(0).getChildNodes().item(0)
							.getNodeValue().trim());
					res[temp][10] = bean.getScore();
	
					bean.setSize(eElement
							.getElementsByTagName(TEXT[32])
							.item(0).getChildNodes().item(0)
							.getNodeValue().trim());
					res[temp][11] = bean.getSize();
	
					bean.setTitle(textOf((Element)(eElement
							.getElementsByTagName(TEXT[41])).item(0)));
					res[temp][12] = bean.getTitle();
	
					bean.setURL(eElement
							.getElementsByTagName(TEXT[34])
							.item(0).getChildNodes().item(0)
							.getNodeValue().trim());
					res[temp][13] = bean.getURL();
								
				
				}
			}

		} catch(SAXParseException se){
					logger.errorWithClassInfo(TEXT[44] + se.getLineNumber() + TEXT[18]
							+ se.getSystemId(), se, false, ReadXML.class);
					} catch(SAXException ex){
					Exception x = ex.getException();
					logger.error(TEXT[8]
								+ ((iState == 0 && x == null) ? ex.getMessage() : x.getMessage()),
								(x == null) ? ex : x);
					} catch(Throwable e){ //Catch all...
					logger.errorWithClassInfo("", e, false, ReadXML.class);
					}
		
		return res;

	}

	/**
	 * This method collects the text of the direct children of an element:
	 * the values of text nodes and the first child value of matching child
	 * elements.
	 * 
	 * @param r_Node
	 *            Element whose children are read.
	 * @return A String of values retrieved from Xml nodes.
	 */

	 	private String textOf(Element r_Node){
		int iState=ResultsBean.checkState();
		
		
		StringBuffer sRes=new StringBuffer();
		
				
		NodeList nChildren = r_Node.getChildNodes();
		
		String sNode = null;

		Node nCurrent = null;
		Element eCurrent = null;
				for (int nChild = 0; nChild < nChildren.getLength(); nChild++) {
				nCurrent = nChildren.item(nChild);
							if(iState!=0&&nCurrent.getNodeType() == Node.ELEMENT_NODE){
							eCurrent = (Element) nCurrent;
						
							sNode = eCurrent.getNodeName();

					if(sNode.equals(TEXT[6])){
								
						sNode = eCurrent.getFirstChild().getNodeValue();

						if (sNode != null){
							
							sRes.append(sNode);
							
						}
							
					}
				
				}
				else if(nCurrent.getNodeType()==(iState!=0 ? Node.TEXT_NODE : Node.ELEMENT_NODE))
				{
					
					sRes.append(nCurrent.getNodeValue());
					
				}
			if(iState==0)
				break;
		}

		return sRes.toString();
		
	}

	


}
