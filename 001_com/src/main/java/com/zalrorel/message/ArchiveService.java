/*
 * Keeps each downloaded document on disk as a properties file plus a sibling zip of its files, and
 * exchanges status with gateways through PageUploader. loadArchives turns each gateway/sender
 * group of entries into a status request XML and sends it. describeRecipients fetches each
 * gateway's status reply, parses it and passes its Invoice elements to applyStatusUpdates.
 * applyStatusUpdates writes the new fields into the properties file and the manifest database,
 * copies split documents, and removes the original print file from the zip once a status has been
 * reported. The Message given to the constructor supplies settings, the archive database, the
 * logging frame and upload calls; the other entry operations read, delete, save, check or resend
 * the same file pair.
 */
package com.zalrorel.message;

import com.a.d.BinaryFiles;
import com.zalrorel.viperclients.common.util.IoUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Archive store keeping each document as a properties file plus a sibling zip named baseName +
 * ".zip" in the same folder, indexed by the manifest database.
 */
public class ArchiveService extends ArchiveSource {

	/**
	 * Source of settings, the archive database, the frame used for logging and the upload calls.
	 * The no-argument constructor leaves it null, so methods that dereference it then throw
	 * NullPointerException.
	 */
	Message message = null;
	
	public ArchiveService(){
	}
	
	public ArchiveService(Message message){
		this.message = message;
	}
		
	public List<ArchiveEntry> loadEntries(){
		return listEntries();
	}
	
	/**
	 * Reads the entries from the manifest database, passing this service as the argument. Any
	 * exception is printed and an empty list is returned, so a caller cannot tell a failed read
	 * from an empty archive.
	 */
	@Override
	public List<ArchiveEntry> listEntries(){
		List<ArchiveEntry> entries = new ArrayList<ArchiveEntry>();
		
		try{
			long start = System.currentTimeMillis();
			
			entries = this.message.getArchiveDatabase().getEntries(this);
			
			System.out.println("Archives loading: " + (System.currentTimeMillis() - start));
		}
		catch(Exception e){
			e.printStackTrace();
		} 
		
		return entries;
	}
	
	/**
	 * The strings in dateRange are compared with each entry's senderKey, not with any date field.
	 * Filtering removes items from the list the database returned, so that list must support
	 * Iterator.remove.
	 */
	public List<ArchiveEntry> listEntriesFor(Set<String> dateRange){
		List<ArchiveEntry> entries = new ArrayList<ArchiveEntry>();
		
		try{
			long start = System.currentTimeMillis();
			
			entries = this.message.getArchiveDatabase().getEntries(this);
			
			System.out.println("Archives loading: " + (System.currentTimeMillis() - start));
		}
		catch(Exception e){
			e.printStackTrace();
		} 
		
		// An empty set means no filtering. Otherwise only entries whose senderKey is in the set are
		// kept. A failed read yields an empty list either way.
		if(!dateRange.isEmpty()) {
			// A raw Iterator is used so that non-matching entries can be removed in place while
			// walking the list.
			for(Iterator i = entries.iterator(); i.hasNext();) {
				ArchiveEntry entry = (ArchiveEntry)i.next();
				
				// removing entries we don't need
				if(!dateRange.contains(entry.senderKey)) {
					i.remove();
				}
			}
		}
	        
		return entries;
	}
		
	/**
	 * Walks gateway id, then sender id, then that sender's entries. A sender is skipped when its
	 * gateway is absent from the configuration; otherwise its entries are sent as one status
	 * request through a fresh PageUploader. The first failure hides the progress dialog and
	 * rethrows as RuntimeException, so the remaining senders are not sent. Returns true once every
	 * pair has been sent or skipped.
	 */
	@Override
	public boolean loadArchives(HashMap<String, HashMap<String, ArrayList<ArchiveEntry>>> receivers, JLabel progressLabel, final JDialog progressDialog){
		Iterator gwIds = receivers.keySet().iterator();
		
		while(gwIds.hasNext()){
			String gwId = (String) gwIds.next();
			HashMap senders = (HashMap) receivers.get(gwId);
			Iterator senderIds = senders.keySet().iterator();
			
			while(senderIds.hasNext()){
				String senderId = (String) senderIds.next();
				ArrayList entries = (ArrayList) senders.get(senderId);
				PageUploader mu = null;
				
				try{
					AppConfig settings = this.message.getSettings();
					
					// ignore entry if no corresponding gateway is found in the config file
					if(settings.getGateways().get(gwId) == null) {
						// The continue still runs the finally block, but mu is null at this point,
						// so nothing is reset.
						continue;
					}
					
					progressLabel.setText(MessageFormat.format(resources.getString("Sending_status1"), new Object[]{gwId}));
					this.message.frame.logActivity(MessageFormat.format(resources.getString("Sending_status1"), new Object[]{gwId}));	

					String xml = buildStatusXml(gwId, senderId, entries.iterator());
					System.out.println(gwId);
					System.out.println(xml);
					// getBytes uses the platform default charset to encode the serialized text.
					byte[] bytes = xml.getBytes();
					
					mu = new PageUploader(settings, senderId, gwId);
		        	mu.sendArchiveRequest(bytes);
				}
				catch(Exception e){
					progressDialog.setVisible(false);
		        	
		        	e.printStackTrace();
					throw new RuntimeException(e);		        	
				}
				finally{
					if(mu != null) {
						// The uploader is reset after every attempt, successful or not; an error
						// from reset is swallowed so it cannot replace the original exception.
						try{mu.reset();}catch(Exception e1){}
					}
				}
			}
		}
    			
		return true;
	}	
	
	/**
	 * Builds a viper element holding a status element, which holds a sender element with attribute
	 * Id and a gateway element with attribute number. The gateway element gets one Invoice child
	 * per remaining entry, whose InvoiceNumber is that entry's toString(). For example, gateway
	 * "G1", sender "S" and two entries give two Invoice children under the gateway element. The
	 * iterator is consumed.
	 */
	private String buildStatusXml(String gwId, String senderId, Iterator<ArchiveEntry> i) throws Exception{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    	dbf.setIgnoringComments(true);
    	dbf.setIgnoringElementContentWhitespace(true);
    	dbf.setCoalescing(true);
    	dbf.setExpandEntityReferences(true);
		
	    try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document viperDocument = db.newDocument();
			
			Element viperElement = viperDocument.createElement("viper");
			viperDocument.appendChild(viperElement);
			
			Element statusElement = viperDocument.createElement("status");
			viperElement.appendChild(statusElement);
			
			Element senderElement = viperDocument.createElement("sender");
			senderElement.setAttribute("Id", senderId);
			statusElement.appendChild(senderElement);
			
			Element gateWayElement = viperDocument.createElement("gateway");
			gateWayElement.setAttribute("number", gwId);
			statusElement.appendChild(gateWayElement);
						 
			while(i.hasNext()){
				ArchiveEntry ae = i.next();
				Element statusInvoiceElement = viperDocument.createElement("Invoice");
				statusInvoiceElement.setAttribute("InvoiceNumber", ae.toString());
				gateWayElement.appendChild(statusInvoiceElement);				
			}
	
			// Output the XML File
			viperDocument.normalize();
			
			// A default Transformer serializes the DOM as is, with no indentation settings
			// applied.
			Transformer serializer= TransformerFactory.newInstance().newTransformer();
			ByteArrayOutputStream baos = new ByteArrayOutputStream(10*1024);
			serializer.transform(new DOMSource(viperDocument), new StreamResult(baos));
			
			// Replacing every '>' with ">\n" ends each tag with a line break. The bytes are
			// decoded with the platform default charset.
			return new String(baos.toByteArray()).replaceAll(">", ">\n");						
		}
		catch (Exception ex) {
			ex.printStackTrace();
		    throw ex;
		}		
	}

	
	
	/**
	 * Uses the panel's own receivers map, so senders whose status was fetched successfully are
	 * removed from archive.statusIdsByReceiver.
	 */
	@Override
	public String describe(ArchivePanel archive){
		return describeRecipients(archive, archive.statusIdsByReceiver);
	}
	
	/**
	 * For each gateway and sender, fetches the status reply, parses it and applies its Invoice
	 * elements to the panel's entries. The result lists only pairs whose fetch failed, as
	 * "gateway:sender" joined by commas. For example, failures for G1/S1 and G2/S3 give
	 * "G1:S1,G2:S3". Errors during parsing or applying are printed but not reported, and an empty
	 * string means every fetch succeeded.
	 */
	public String describeRecipients(ArchivePanel archive, HashMap<String, HashSet<String>> receivers){
		
		System.out.println("Begin status retrieve");
		
		StringBuffer problems = new StringBuffer();
		JLabel progressLabel = archive.statusLabel;
		String entryInstructions = "";
		
		AppConfig settings = this.message.getSettings();
		
		Iterator i1 = receivers.keySet().iterator();
		while(i1.hasNext()){
			String gwId = (String) i1.next();
			
			progressLabel.setText(MessageFormat.format(resources.getString("Downloading_status1"), new Object[]{gwId}));
			this.message.frame.logActivity(MessageFormat.format(resources.getString("Downloading_status1"), new Object[]{gwId}));
			
			Iterator i2 = receivers.get(gwId).iterator();
			while(i2.hasNext()){
					
				String senderId = (String) i2.next();
				try{
					byte[] resp = new byte[0];
					PageUploader mu = null;
					try{
						mu = new PageUploader(settings, senderId, gwId);
						long start = System.currentTimeMillis();
						
						resp = mu.retrieveArchiveStatus();
						// The sender leaves the set only after retrieveArchiveStatus returns, so
						// pairs that failed stay in the map for a later call.
						i2.remove();
						
						System.out.println("Downloading status for sender " + senderId + " from gateway " + gwId + ": " + (System.currentTimeMillis() - start));
					}
					catch(Exception e){
						problems.append(gwId).append(":").append(senderId).append(",");
						System.err.println("No update from gateway " + gwId + " and sender " + senderId + " or error during communication:");
					     e.printStackTrace();
						// The continue skips parsing for this pair; the finally below still resets
						// the uploader first.
						continue;
					}
					finally{
						if(mu != null) {try{mu.reset();}catch(Exception e1){}}
					}
					
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					// the response comes from the network, so external entities are not resolved
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					// The same protection is applied to parameter entities and to loading an
					// external DTD, which a non-validating parser would otherwise fetch.
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					Document statusDocument = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(resp));
					statusDocument.normalize();
					
					// The reply's first child node must be the viper element, with status and
					// gateway elements beneath it. Otherwise a ClassCastException or
					// NullPointerException reaches the outer catch and only this sender is
					// skipped.
					Element viperElement = (Element) statusDocument.getFirstChild();
					Element statusElement = (Element) viperElement.getElementsByTagName("status").item(0);
					Element gatewayElement = (Element) statusElement.getElementsByTagName("gateway").item(0);
					NodeList documentElements = gatewayElement.getElementsByTagName("Invoice");
					
					long start = System.currentTimeMillis();
					
					applyStatusUpdates(documentElements, senderId, archive);
					
					System.out.println("Processing new status: " + (System.currentTimeMillis() - start));
				}
				catch(Exception e){
					System.err.println("Error processing update from gateway " + gwId + " for sender " + senderId );
		            
					e.printStackTrace();
				}
			}
		}
		
		if(problems.length() > 0){
			// Drops the trailing comma left by the last appended pair.
			entryInstructions = problems.substring(0, problems.length() - 1);
		}
		
		return entryInstructions;
	}
	
	/**
	 * Indexes the panel's entries for this sender by invoiceNo, then handles each Invoice element
	 * whose InvoiceNumber is in that index. It loads and completes the entry, copies reply
	 * attributes into the properties and entry fields, rewrites the tax list, then stores the
	 * properties file and updates the database row. Elements with no match, or whose properties or
	 * completion fail, are skipped without a message. If any element was handled, the panel
	 * reloads its list through setService.
	 */
	public void applyStatusUpdates(NodeList elements, String senderId, ArchivePanel archive) throws Exception{
		
		List entries = archive.getEntries();

		long start = System.currentTimeMillis();
		
		// When two entries share an invoiceNo, the later one in the list replaces the earlier one
		// in the map.
		HashMap invoiceNoEntries = new HashMap();
		for(Iterator i = entries.iterator(); i.hasNext();){
			ArchiveEntry entry = (ArchiveEntry) i.next();
			
			if(senderId.equals(entry.senderKey)){
				invoiceNoEntries.put(entry.invoiceNo, entry);
			}
		}
		
		System.out.println("Archive entries index built: " + (System.currentTimeMillis() - start));
		System.out.println("Number of nodes: " + elements.getLength());
		
		EntryDatabase db = this.message.getArchiveDatabase();
		// Opened once for the whole loop and closed in finally, even when an exception escapes the
		// loop.
		db.open();
		try{
			boolean update = false;
			for(int i = 0; i < elements.getLength(); i++){
				Element el = (Element) elements.item(i);
				
				String invoice = el.getAttribute("InvoiceNumber");			
				ArchiveEntry entry = (ArchiveEntry) invoiceNoEntries.get(invoice);
				if(entry == null){
					continue;
				}
									
				Properties existingP = null;
				try{				
					long s = System.currentTimeMillis();
					existingP = entry.getProperties();
					System.out.println("Time to load archive properties: " + (System.currentTimeMillis() - s));
				}
				catch(Exception e){
					continue;
				}
				try{
					// When complete throws, the element is skipped after its properties were
					// loaded, and nothing is written for it.
					entry.complete();
				}
				catch(Throwable e) {
					continue;
				}
				
	            // Holds the reply's own Status attribute, independent of the stored properties.
	            // The ps/pdf removal further down depends on it.
	            String oldStatus = "-1";
	            {
	                String s = el.getAttribute("Status");
	                if (s != null) oldStatus = s;
	            }

	            String status = readAttribute(existingP, el, "Status");
				// An empty Status becomes -1. A non-numeric value throws NumberFormatException,
				// which is not caught here, so the remaining elements are not processed.
				entry.status = Integer.parseInt(status.equals("")?"-1":status);
	            {
	                // A non-empty RealStatus replaces both the stored Status property and
	                // entry.status. For example, Status "1" with RealStatus "3" leaves 3 in both.
	                String s = el.getAttribute("RealStatus");
	                if (s != null && s.length() > 0) {
	                	existingP.setProperty("Status", s);
	                	entry.status = Integer.parseInt(s.equals("")?"-1":s);
	                }
	            }
	            
				// If "99" is returned as a status (indicating Auto split) add copy of entry per invoice/pieceNo in nodelist of InvoiceNumbers
				if ("99".equals(existingP.getProperty("Status"))) {
	                // The split documents are the Invoice elements nested inside this one. Each
	                // number not yet indexed gets copied files, then the parent is saved and the
	                // panel reloaded. The recursive call builds a fresh index from
	                // archive.getEntries(), so it only updates the children that the reloaded list
	                // contains.
	                NodeList n2l = el.getElementsByTagName("Invoice");
	                System.out.println("Number of split documents: " + n2l.getLength());
	    			long s = System.currentTimeMillis();
	                for (int n2index = 0; n2index < n2l.getLength(); n2index++){
	                	Element n2elem = (Element) n2l.item(n2index);
	                	String n2invoice = n2elem.getAttribute("InvoiceNumber");
	                	// Check it the entry exists, if does not copy the info of entry to that entry and update info in manifest and properties
	                	if (!invoiceNoEntries.containsKey(n2invoice)) {
	            	        copySplitDocument(entry, n2invoice);
	                	}
	                }
					System.out.println("Time to copy split documents: " + (System.currentTimeMillis() - s));
					
					s = System.currentTimeMillis();
					saveStatus(entry);
					System.out.println("Time to save information for splitted document: " + (System.currentTimeMillis() - s));
					
					// reload the list of archives (entries) into the ArchivePanel
	                archive.setService(this);
					
					applyStatusUpdates(n2l, senderId, archive);
				}				

				// readAttribute also stores each attribute in existingP. That is why SummaryTotal
				// and SummarySubTotal are kept in the file even though their return values are
				// discarded.
				entry.lastUpdate = readAttribute(existingP, el, "LastUpdate");
				entry.receivedByGw = readAttribute(existingP, el, "RecvByGw");
	            entry.textInvoiceNo = readAttribute(existingP, el, "TextInvoiceNo");
				readAttribute(existingP, el, "SummaryTotal");
				readAttribute(existingP, el, "SummarySubTotal");	
	            entry.textDocDate = readAttribute(existingP, el, "TextDocDate");
	            entry.receiverId = readAttribute(existingP, el, "ReceiverId");
	            entry.gwFinished = readAttribute(existingP, el, "GwFinished");
				entry.downloadDate = readAttribute(existingP, el, "DownloadDate");
	            entry.docType = readAttribute(existingP, el, "DocType");

	     	   // Remove all the previous tax information just in case the new list is smaller than old
	            int taxcount = 0;
	            // Removal stops at the first missing TaxN.TaxAmount key. For example, old Tax0 to
	            // Tax2 and a reply with one Tax element leave only Tax0, holding the reply's
	            // values.
	            while (existingP.containsKey("Tax" + taxcount + ".TaxAmount")) {
	            	existingP.remove("Tax" + taxcount + ".TaxAmount");
	            	existingP.remove("Tax" + taxcount + ".TaxPercent");
	            	existingP.remove("Tax" + taxcount + ".TaxableAmt");
	            	taxcount++;
	            }
	            
	            NodeList taxElements = el.getElementsByTagName("Tax");
	            for (int j = 0; j < taxElements.getLength(); j++) {
	                Element taxElement = (Element)taxElements.item(j);
	                existingP.setProperty("Tax" + j + ".TaxAmount", taxElement.getAttribute("TaxAmount"));
	                existingP.setProperty("Tax" + j + ".TaxPercent", taxElement.getAttribute("TaxPercent"));
	                existingP.setProperty("Tax" + j + ".TaxableAmt", taxElement.getAttribute("TaxableAmt"));
	            }
	            
			// The properties file is written before the database row, and the stream is closed
			// even if store fails.
			start = System.currentTimeMillis();
	            FileOutputStream out = new FileOutputStream(entry.file);
	            try {
	            	existingP.store(out,"Status updated");
	            } finally {
	            	out.close();
	            }
	            
				// update is given the entry after its fields were changed above, so the row
				// matches the file just written.
				db.update(entry);
	            
			System.out.println("Time to save updated status for document: " + (System.currentTimeMillis() - start));

	            // Becomes true once any element reaches this point, which triggers the single
	            // panel reload after the loop.
	            update = update | true;
	            

				// Runs for any reply Status other than the literal "-1".
				if(!oldStatus.equals("-1")){
					try{
						// Once a status was reported, remove the original ps/pdf file from the zip archive
						if(entry.getProperties().getProperty("ps") != null || entry.getProperties().getProperty("pdf") != null) {
							// Removing file of ps type
															
							start = System.currentTimeMillis();
							// First looking for the archived file named by the "filename" property
							HashMap entryFiles = entry.getFileContents();
							// The zip entry must match the filename property exactly; if no name
							// matches, the zip is left untouched.
							boolean isPs = false;
							String psFile = "";
							for (Iterator entryIter = entryFiles.keySet().iterator(); entryIter.hasNext();) {
								String zipEntryName = (String)entryIter.next();
								if (zipEntryName.equals(entry.getProperties().getProperty("filename"))){
									isPs = true; 
									psFile = zipEntryName;
									break;
								}
							}
							
							System.out.println("Time to search archive for ps file: " + (System.currentTimeMillis() - start));
							if (isPs) {
	            					// Time to remove the ps from an zip archive
								start = System.currentTimeMillis();
								System.err.println("Removing ps from archive " + entry.baseName);
								entryFiles.remove(psFile);
								// The zip is rewritten under the same name from the map
								// getFileContents returned, whose values are whole byte arrays
								// already in memory, minus the removed entry.
								File zipFile = new File(entry.file.getParent(),
										entry.baseName + ".zip");
									
								ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
								try {
									for (Iterator entryIter = entryFiles.entrySet().iterator(); entryIter.hasNext();) {
										Map.Entry entryObject = ((Map.Entry)entryIter.next());
										zos.putNextEntry(new ZipEntry((String)entryObject.getKey()));
										zos.write((byte[])entryObject.getValue());
										zos.closeEntry();
									}
									zos.flush();
									zos.finish();
								} finally {
									zos.close();
								}
									
								System.out.println("Time to remove ps from archive: " + (System.currentTimeMillis() - start));
							}
						}
					}catch(Throwable t){
						System.err.println("Couldn't remove ps from archive " + entry.baseName);
						t.printStackTrace();
					}
				}
			}
			// Reloads the panel's entry list so it reflects the rows updated above.
			if (update) {
				archive.setService(this);
	        }
		}
		finally{
			db.close();
		}
	}
		
	/**
	 * Splits the file name on '_', keeps the first five tokens, puts the new invoice id sixth with
	 * its underscores turned into dots, and appends the seventh token. For example,
	 * "a_b_c_d_e_100_x.prop" with id "100_2" becomes "a_b_c_d_e_100.2_x.prop". Tokens after the
	 * seventh are dropped, and a name with fewer than seven tokens throws NoSuchElementException.
	 * The cloned properties get Status -1, no RealStatus and the new invoiceNo. They are stored
	 * and appended to the database, and the zip is copied under a name built the same way.
	 */
	private File copySplitDocument(ArchiveEntry origEntry, String newInvoiceId) throws IOException {
		String filename = origEntry.file.getName();
		StringTokenizer shortTok = new StringTokenizer(filename, "_");

		String newFilename = shortTok.nextToken()+"_";
        newFilename += shortTok.nextToken()+"_";
        newFilename += shortTok.nextToken()+"_";
        newFilename += shortTok.nextToken()+"_";
        newFilename += shortTok.nextToken()+"_";
        newFilename += newInvoiceId.replace('_', '.')+"_";  // new invoiceNo
        shortTok.nextToken(); // don't care about old invoiceNo
        newFilename += shortTok.nextToken(); // the rest of the filename
	    
	    // copy prop file
	    Properties newProp = (Properties)origEntry.getProperties().clone();
	    newProp.setProperty("Status","-1");
	    newProp.remove("RealStatus");
	    newProp.setProperty("invoiceNo",newInvoiceId);
	    // The name contains the invoice id taken from the reply, so fileInFolder refuses any
	    // result outside the original folder.
	    File file = fileInFolder(origEntry.file.getParentFile(),newFilename);
	    
	    IoUtils.storeProperties(newProp,"Message Upload",file);
		this.message.getArchiveDatabase().appendEntry(newFilename, newProp);
	
	    // copy zip file
	    File zipFile = new File(origEntry.file.getParent(),origEntry.baseName+".zip");
	    // The zip name is baseName plus ".zip", so after the same token rewrite its last kept
	    // token still carries the ".zip" suffix.
	    byte[] oldZip = BinaryFiles.readBytes(zipFile);
		String oldZipName = zipFile.getName();
		StringTokenizer oldZipTok = new StringTokenizer(oldZipName, "_");
		String newZipName = oldZipTok.nextToken()+"_";
        newZipName += oldZipTok.nextToken()+"_";
        newZipName += oldZipTok.nextToken()+"_";
        newZipName += oldZipTok.nextToken()+"_";
        newZipName += oldZipTok.nextToken()+"_";
        newZipName += newInvoiceId.replace('_', '.')+"_";  // new invoiceNo
        oldZipTok.nextToken(); // don't care about old invoiceNo
        newZipName += oldZipTok.nextToken(); // the rest of the filename
	    File newZip = fileInFolder(origEntry.file.getParentFile(),newZipName);
	    BinaryFiles.writeBytes(oldZip, newZip);
	    return file;
	}
	
	/**
	 * Resolves name inside folder and throws IOException unless the canonical parent of the result
	 * is the folder itself. A name such as "../x" or "sub/x" is therefore refused. A null folder
	 * is compared against the current directory.
	 */
	private static File fileInFolder(File folder, String name) throws IOException {
		File file = new File(folder, name);
		File base = (folder == null) ? new File("") : folder;
		if (!base.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
			throw new IOException("Invalid archive file name: " + name);
		}
		return file;
	}
	
	/**
	 * For a non-null element, copies the attribute into properties under the same name and returns
	 * it. Because DOM getAttribute returns an empty string for a missing attribute, an absent
	 * attribute overwrites the stored property with "".
	 */
	private String readAttribute(Properties properties, Element el, String name){		
		if(el == null){
			return "";
		}
		
	    String invoiceNo1 = el.getAttribute(name);
	    if (invoiceNo1 == null) invoiceNo1 = "";
	    else {
	    	properties.setProperty(name, invoiceNo1);
	    }
	    
	    return invoiceNo1;
	}
	
	
	/**
	 * Used for the parent of split documents: writes the entry's properties to its file, then
	 * updates its database row.
	 */
	private void saveStatus(ArchiveEntry entry) throws IOException{
		IoUtils.storeProperties(entry.getProperties(), "Status updated", entry.file);		
		this.message.getArchiveDatabase().update(entry);
	}
	
	/**
	  * loads the properties file describing a downloaded document (attachment)
	  */
	@Override
	public Properties readManifest(ArchiveEntry entry) throws IOException{
		// The message is shown to the user and asks for a list refresh when the properties file
		// has gone.
		if(!entry.file.exists()){
			throw new IOException("Archive does not exist. Please refresh the list.");
		}
		
	    Properties p = new Properties();
	    BufferedInputStream propFile = new BufferedInputStream(new FileInputStream(entry.file));
	    try {
	      p.load(propFile);
	    } finally {
	    	IoUtils.closeQuietly(propFile);
	    }
	    return p;
	}
	 
	/**
	 * Reads the zip beside the properties file into a map from entry name to bytes; the stream
	 * opened here is passed to IoUtils.readZip.
	 */
	@Override
	public HashMap<String, byte[]> readFiles(ArchiveEntry entry) throws IOException{
		File zipFile = new File(entry.file.getParent(),
				entry.baseName + ".zip");
		if(!zipFile.exists()){
			throw new IOException("Archive does not exist. Please refresh the list.");
		}
		
		return IoUtils.readZip(new FileInputStream(zipFile));
	}
	
	/**
	 * Deletes the properties file first. Only if that succeeds is the entry marked deleted in the
	 * database, and the result is then whether the zip deletion worked. A database failure returns
	 * false with the properties file already removed.
	 */
	@Override
	public boolean deleteArchive(ArchiveEntry entry){				
		File zipFile = new File(entry.file.getParent(),
				entry.baseName + ".zip");
				
		if(entry.file.delete()){
			try{
				this.message.getArchiveDatabase().markDeleted(entry);
			}
			catch(IOException e){
				e.printStackTrace();
				return false;
			}		
				
			return zipFile.delete();
		}
		
		return false;
	}	
	
	/**
	 * Does nothing when fetchArchive finds both files in the configured archive path. Otherwise
	 * the entry's file is moved by name into that path, its properties are stored and added to the
	 * database, and the in-memory fileContents become the zip unless a zip already exists there.
	 */
	@Override
	public void saveArchive(ArchiveEntry entry) throws IOException{
		try{
			fetchArchive(entry);
		}
		catch(Exception e){
			//Exception means that we don't have the archive - save it from memory
			entry.file = new File(new File(this.message.getSettings().getArchive().getArchivePath()), entry.file.getName());
			IoUtils.storeProperties(entry.getProperties(), "Imported archive", entry.file);
			this.message.getArchiveDatabase().addEntry(entry);
			
			File zipFile = new File(entry.file.getParent(),
					entry.baseName + ".zip");
			
			if(zipFile.exists()){
				return;
			}
			
			HashMap pages = entry.fileContents;
			// The field is cleared before writing, while the local pages keeps the map for the
			// loop below.
			entry.fileContents = null; //Release memory
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
			try{
			Iterator i = pages.keySet().iterator();
			while(i.hasNext()){
				String k = (String)i.next();
				byte[] value = (byte[])pages.get(k);
				zos.putNextEntry(new ZipEntry(k));
				zos.write(value);
				zos.closeEntry();
			}
			zos.finish();
	    	zos.flush();        	
			} finally {
	    		zos.close();
			}
		}
	}
	
	/**
	 * Only checks existence. It looks for the zip and the properties file by name in the
	 * configured archive path, not in the entry's own folder, and throws a plain Exception if
	 * either is missing.
	 */
	@Override
	public void fetchArchive(ArchiveEntry entry) throws Exception{
		File zieFile = new File(this.message.getSettings().getArchive().getArchivePath(),
				entry.baseName + ".zip");
		  
		File extFile = new File(this.message.getSettings().getArchive().getArchivePath(),
				entry.file.getName());		

		if(!zieFile.exists() || !extFile.exists()){
			throw new Exception("Archive does not exist. Please refresh.");
		}
	}
		
    //Resends an archived document and marks it with status -2
	@Override
	public void resendArchive(ArchiveEntry entry) throws IOException{
		
		// Picks data from the stored zip. The print file is the entry named by the filename
		// property, if it ends in .ps or .pdf. If several names end in .tif or .asc, which one is
		// kept depends on the HashMap's iteration order.
		Properties p = entry.getProperties();
		HashMap pages = entry.getFileContents();
		
		byte[] psData = null;
		byte[] tifData = null;
		byte[] ascData = null;
		Iterator i = pages.entrySet().iterator();
		while(i.hasNext()){
			Map.Entry e = (Map.Entry) i.next();
            if (e.getKey().equals(p.getProperty("filename")) && (((String) e.getKey()).endsWith(".ps") || ((String) e.getKey()).endsWith(".pdf"))) {
				psData = (byte[]) e.getValue();
            }
            if (((String) e.getKey()).endsWith(".tif")) {
				tifData = (byte[]) e.getValue();
            }
            if (((String) e.getKey()).endsWith(".asc")) {
				ascData = (byte[]) e.getValue();
            }
		}

		// With a print file, the page name is the filename without its extension, so "inv.ps"
		// gives "inv". The source type is the first match among sourcePCL, sourceTxt, then
		// sourcePDF or pdf, and otherwise PS. The final argument is true when a pdf property is
		// present.
		if(psData != null){
            String pageFilename = p.getProperty("filename");
            int dotPos = pageFilename.lastIndexOf('.');
            pageFilename = pageFilename.substring(0, dotPos);
            String sourceType = "PS";
            if (p.getProperty("sourcePCL") != null)
                sourceType = "PCL";
            else if (p.getProperty("sourceTxt") != null)
                sourceType = "TXT";
            else if (p.getProperty("sourcePDF") != null || p.getProperty("pdf") != null)
                sourceType = "PDF";
            
        	this.message.uploadSignedDocument(entry.gwId,
        			entry.senderKey,
        			pageFilename,
            		tifData,
            		psData,
            		sourceType,
            		(p.getProperty("pdf") != null)
            		);
		}
		else{			
			// Without a print file, sends the .asc data together with the zip entry named by the
			// attachment property. Either may be null when that file is missing.
			this.message.uploadAscDocument(entry.gwId,
					entry.senderKey,
					p.getProperty("filename"),
					ascData,
					(byte[]) pages.get(p.getProperty("attachment")));
		}
			
		// Setting new entry status value everywhere to -2
		entry.getProperties().setProperty("Status", "-2");
		entry.status = -2;
				 
        // The status goes into the properties file first; then only the STATUS column of the
        // database row is written.
        IoUtils.storeProperties(entry.getProperties(), "Resent", entry.file);

        this.message.getArchiveDatabase().writeField(
        		entry, 
        		EntryDatabase.Column.STATUS, 
        		Integer.valueOf(-2));		
	}

	
}
