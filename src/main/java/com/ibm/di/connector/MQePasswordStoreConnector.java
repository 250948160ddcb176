package com.ibm.di.connector;

import com.ibm.di.entry.Entry;
import com.ibm.di.plugin.idipwsync.IDIPasswordCrypto;
import com.ibm.di.server.ResourceHash;
import com.ibm.di.systemqueue.SystemQueueEngine;
import com.ibm.icu.util.StringTokenizer;
import com.ibm.misc.BASE64Decoder;
import com.ibm.security.pkcs7.ContentInfo;
import com.ibm.security.pkcs7.EnvelopedData;
import com.ibm.security.pkcs7.SignedData;
import com.ibm.security.pkcsutil.PKCSException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.TextMessage;

public class MQePasswordStoreConnector extends Connector implements ConnectorInterface {
	
	private static final String COPYRIGHT = "Licensed Materials - Property of IBM \n(c) Copyright IBM Corp. 2003, 2006     All Rights Reserved. \nUS Government Users Restricted Rights - Use, duplication or \ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n";
   
	// Properties file name for initialization (resource hash)
	private static final String PROPERTIES_FILE = "mqepasswdstoreconnector";
	
	// The name of this connector
	private static final String CONNECTOR_NAME = "MQe Password Store Connector";
	
	// The name of the queue used
    private static final String PASSWORDS_QUEUE_NAME = "passwords";
    
	// User entry attribute names
    private static final String ATTRIBUTE_USERID            = "UserId";
    private static final String ATTRIBUTE_UPDATE_TYPE       = "UpdateType";
    private static final String ATTRIBUTE_PASSWORD          = "Passwords";
    private static final String PROPERTY_PASSWORD_COUNT     = "PasswordCount";
    
    // Possible values of UpdateType attribute
    private static final String ATTR_VALUE_UPDATE_TYPE_REPLACE = "replace";
    private static final String ATTR_VALUE_UPDATE_TYPE_ADD     = "add";
    private static final String ATTR_VALUE_UPDATE_TYPE_DELETE  = "delete";
    
    // Possible values of UpdateType field in the MQe message
    private static final String MESSAGE_UPDATE_TYPE_REPLACE    = "replace";
    private static final String MESSAGE_UPDATE_TYPE_ADD        = "add";
    private static final String MESSAGE_UPDATE_TYPE_DELETE     = "delete";
	
	// Parameters
	private static final String PARAM_INI_FILE = "iniFile";
	private static final String PARAM_GETNEXT_TIMEOUT = "getNextTimeout";
	private static final String PARAM_STORAGE_NOTIFICATION = "storageNotification";
	private static final String PARAM_AUTOACKNOWLEDGE = "autoAcknowledge";
	
	// Parameters relevant to password message decryption
	private static final String PARAM_DECRYPT_MESSAGES = "decryptMessages";
	private static final String PARAM_KS_FILEPATH = "keyStoreFilePath";
	private static final String PARAM_KS_PASSWORD = "keyStoreFilePassword";
	private static final String PARAM_KS_CERTIFICATE_ALIAS = "keyStoreCertificateAlias";
	private static final String PARAM_KS_CERTIFICATE_PASSWORD = "keyStoreCertificatePassword";
	
    // Parameters that need to be set if usePkcs7=yes
	private static final String PARAM_PKCS7               = "usePkcs7";
	private static final String PARAM_PKCS7_JKS_FILEPATH  = "pkcs7KeyStoreFilePath";	
	private static final String PARAM_JKS_FILE_PASSWORD   = "pkcs7KeyStoreFilePassword";
	private static final String PARAM_PKCS7_MQE_CONNECTOR_CERTIFICATE = "pkcs7MqeConnectorCertificateAlias";
		
	// MQe queue connection, activated when initialize() is called, deactivated on terminate()
	private QueueConnection mQueueConnection = null;
	
	// MQe queue session
	private QueueSession mQueueSession = null;
	
	// Queue receiver
	private QueueReceiver mQueueReceiver = null;
    
    // Queue from where this connector will read password update messages
    private Queue mReadQueue = null;
    
    // Whether to decrypt the messages
    private boolean mDecrypt = false;
    
    // The keystore file with which to decrypt the messages
    private String mEncKeyStorePath = null;
    
    // The password of the keystore file
    private String mEncKeyStorePassword = null;
    
    // The alias of the private key to use
    private String mEncKeyStoreCertificateAlias = null;
    
    // The password of the private key
    private String mEncKeyStoreCertificatePassword = null;
    
    // host:port list of storage components to notify when the connector starts
    private String[] mNotificationServers = null;
    
    // Timeout to wait for getNextEntry()
    private long mGetNextTimeout = -1;
    
    // All values of UpdateType
    private Map mUpdateTypeValues = null;
    
    // Connection activation opcode, used when notifying the storage component that the connector is started
    private static final int OPCODE_ACTIVATE_CONNECTION = 125;
    
    // Acknowledgment of messages
    private Message mLastNonNullMsg = null;
    
    // Acknowledge mode
    private int mAcknowledgeMode = QueueSession.AUTO_ACKNOWLEDGE;
    
    private static ResourceHash sResHash = null;
	
	/**
	 * Messages are loaded once, when the class loads, and are shared by all instances.
	 */
	static
	{
		sResHash = new ResourceHash(PROPERTIES_FILE);
	}
	
    // A boolean indicating whether the messages are portioned PKCS7 structures
    private boolean mPkcs7 = false;
    
    // The certificates of the trusted MQe Stores; a message signer must match one of them.
    private X509Certificate[] mMqeStoreCerts = null;
    
    // The certificate of the connector -- the MQe password connector.
    private X509Certificate mMqeConnectorCert = null;
    
    // The private key of the MQe connector
    private PrivateKey mMqeConnectorPrivateKey = null; 
    
    /**
     * Only Iterator mode is offered. The connector reads from the passwords queue and never writes
     * to it.
     */
    public MQePasswordStoreConnector() {
		super();
		setName(CONNECTOR_NAME);
		setModes(new String[] { "Iterator" });
	}

    
    public void initialize(Object params) throws Exception {
        String autoAcknowledgeStr = getParam(PARAM_AUTOACKNOWLEDGE);
        if (autoAcknowledgeStr != null) {
        	// Only a value of "true" (any case) keeps auto-acknowledge. Any other non-null value
        	// switches to client acknowledgement, and acknowledge() then does the work.
        	if (!Boolean.valueOf(autoAcknowledgeStr).booleanValue())
                mAcknowledgeMode = QueueSession.CLIENT_ACKNOWLEDGE;
        	else
        		mAcknowledgeMode = QueueSession.AUTO_ACKNOWLEDGE;
        } else
        	mAcknowledgeMode = QueueSession.AUTO_ACKNOWLEDGE;
       
        QueueConnectionFactory factory = (QueueConnectionFactory )SystemQueueEngine.getMQeQueueConnectionFactory();

		mQueueConnection = factory.createQueueConnection();
		mQueueSession = mQueueConnection.createQueueSession(false, mAcknowledgeMode);
	    
        mReadQueue = mQueueSession.createQueue(PASSWORDS_QUEUE_NAME);
        
        logmsg(sResHash.getString("CONNECTOR.MQEPASSWDSTORE.JMSCONNECT.SUCCESS"));
        
        String getNextTimeoutStr = getParam(PARAM_GETNEXT_TIMEOUT);
        if ((getNextTimeoutStr != null) && (getNextTimeoutStr.trim().length() > 0)) {
        	try {
        		mGetNextTimeout = Long.parseLong(getNextTimeoutStr);
        	} catch (Exception e) {
				// An unparsable timeout falls back to -1, so getNextEntry blocks until a message
				// arrives.
				mGetNextTimeout = -1;
				logmsg(sResHash.getString("CONNECTOR.MQEPASSWDSTORE.GETNEXTTIMEOUT.WARN", new Object[] {getNextTimeoutStr, mGetNextTimeout + ""}));
			}	
        }
        
		// Is the connector expecting messages to be encrypted?

		mDecrypt = Boolean.valueOf(getParam(PARAM_DECRYPT_MESSAGES)).booleanValue();
		mPkcs7 = Boolean.valueOf(getParam(PARAM_PKCS7)).booleanValue();
		
		// Field-level decryption and PKCS#7 processing are exclusive. parseMessageField only ever
		// applies one of them.
		if (mDecrypt && mPkcs7) {
			String message = sResHash.getString("CONNECTOR.MQEPASSWDSTORE.PKCS7.AND.ENCRYPTION");
			logmsg(message);
			throw new Exception(message);
		}
		
		if (mDecrypt) {
			
	        // Read in the decryption keystore parameters.
	        
			mEncKeyStorePath = getParam(PARAM_KS_FILEPATH);
			mEncKeyStorePassword = getParam(PARAM_KS_PASSWORD);
			mEncKeyStoreCertificateAlias = getParam(PARAM_KS_CERTIFICATE_ALIAS);
			mEncKeyStoreCertificatePassword = getParam(PARAM_KS_CERTIFICATE_PASSWORD);
			
			if (mEncKeyStoreCertificatePassword == null || mEncKeyStoreCertificatePassword.trim().length() == 0) {
				// An empty key password falls back to the keystore password.
				mEncKeyStoreCertificatePassword = mEncKeyStorePassword;
				
				if (debugMode()) {
					debug(sResHash.getString("CONNECTOR.MQEPASSWDSTORE.NOKYPASSWD.INFO"));
				}				
			}		
		}
		
		if (mPkcs7) { // Execute PKCS7-related initialization 
			
			String pkcs7KeyStorePath        = getParam(PARAM_PKCS7_JKS_FILEPATH);
			Vector vec                      = new Vector();
			String connectorCertAlias = getParam(PARAM_PKCS7_MQE_CONNECTOR_CERTIFICATE);
			String pkcs7KeyStorePassword  = getParam(PARAM_JKS_FILE_PASSWORD);		
			
			try {
				
				char[] keyStorePasswordArr = pkcs7KeyStorePassword.toCharArray();
				
				KeyStore jks = KeyStore.getInstance(KeyStore.getDefaultType());
				FileInputStream keyStoreStream = new FileInputStream(pkcs7KeyStorePath);
				try {
					jks.load(keyStoreStream, keyStorePasswordArr);
				} finally {
					keyStoreStream.close();
				}
				
				// Every alias in the keystore becomes an accepted signer certificate, the
				// connector's own alias included.
				Enumeration keyStoreAliases = jks.aliases();
				
				while (keyStoreAliases.hasMoreElements()) {
					vec.add(keyStoreAliases.nextElement());
				}
				
				mMqeStoreCerts = new X509Certificate[vec.size()];
				
				for (int i = 0; i < vec.size(); i++) {
					mMqeStoreCerts[i] = (X509Certificate) jks.getCertificate((String) vec.elementAt(i));
				}
				
				mMqeConnectorCert = (X509Certificate) jks.getCertificate(connectorCertAlias);				
				mMqeConnectorPrivateKey = (PrivateKey) jks.getKey(connectorCertAlias, keyStorePasswordArr);				
				
			} catch (Exception e) {
				
				// print exception to log file and throw exception to IBM DI, 
				// causing the connector to abort before any real activity starts.
				
				String m = sResHash.getString("CONNECTOR.MQEPASSWDSTORE.PKCS7.INITIALIZATION", e.getMessage());
				logmsg(m);
				// Any failure here, including a missing password parameter (null toCharArray),
				// aborts initialization with this one message.
				throw new Exception(m);
			}			
		}

	    // See if we have a list of servers to which to connect in the p.i.
		
		String storageNotificationStr = getParam(PARAM_STORAGE_NOTIFICATION);
		// A blank value is treated as absent, so no storage component is notified.
		if ((storageNotificationStr != null) && (storageNotificationStr.trim().length() == 0))
			storageNotificationStr = null;
				
		if (storageNotificationStr == null) {
			mNotificationServers = null;
			logmsg(sResHash.getString("CONNECTOR.MQEPASSWDSTORE.STORAGENOTIFICATION.NOTSPEC.INFO"));				
		} else {
			// Entries may be separated by CR, LF, comma or space. Empty tokens are dropped.
			StringTokenizer st = new StringTokenizer(storageNotificationStr, "\r\n, ");
			Vector vec = new Vector();
			
			while (st.hasMoreTokens()) {
				vec.add(st.nextToken());
			}
			
			mNotificationServers = new String[vec.size()];
			vec.copyInto(mNotificationServers);					
		}
		
		mUpdateTypeValues = new HashMap();
		mUpdateTypeValues.put(ATTR_VALUE_UPDATE_TYPE_REPLACE, MESSAGE_UPDATE_TYPE_REPLACE); 
		mUpdateTypeValues.put(ATTR_VALUE_UPDATE_TYPE_ADD,     MESSAGE_UPDATE_TYPE_ADD);
		mUpdateTypeValues.put(ATTR_VALUE_UPDATE_TYPE_DELETE,  MESSAGE_UPDATE_TYPE_DELETE);
    }
    
    private void notifyStorageComponent() throws Exception {
    	
    	// No server to notify. 
    	
    	if (mNotificationServers == null)
    		return;

    	Socket nSocket = null;

    	// parse host names and ports of servers that we'll have to connect to

    	int[] ports = new int[mNotificationServers.length];
    	String[] hostNames = new String[mNotificationServers.length]; 

    	// All entries are validated before any socket is opened, so a malformed entry aborts
    	// without notifying any server.
    	for (int i = 0; i < mNotificationServers.length; i++)
    	{
    		if (mNotificationServers[i].indexOf(":") < 0)
    		{
    			String m = sResHash.getString("CONNECTOR.MQEPASSWDSTORE.INVALIDSTORAGE.FORMAT", mNotificationServers[i]);                
    			logmsg(m);
    			throw new Exception(m);
    		}
    		// lastIndexOf splits at the final colon, so the host part may itself contain colons.
    		hostNames[i] = mNotificationServers[i].substring(0, mNotificationServers[i].lastIndexOf(":"));
    		String portStr = null;
    		try {
    			portStr = mNotificationServers[i].substring(mNotificationServers[i].lastIndexOf(":") + 1);
    			ports[i] = Integer.parseInt(portStr);
    		} catch (NumberFormatException nfe) {
    			String m = sResHash.getString("CONNECTOR.MQEPASSWDSTORE.INVALIDSTORAGEURL.FORMAT", new Object[] {mNotificationServers[i], portStr});                
    			logmsg(m);
    			throw new Exception(m);
    		}
    	}

    	// send the registration message to the next server

    	for (int i = 0; i < mNotificationServers.length; i++)
    	{
    		try {
    			nSocket = new Socket(hostNames[i], ports[i]);
    			OutputStream os = nSocket.getOutputStream();


    			// The frame is five bytes: a leading zero, the two-byte opcode 0x007D (125), and a
    			// two-byte zero length for the variable part.
    			os.write(0);

    			// write 2 bytes into the stream: opcode of 125

    			os.write(0);
    			os.write(OPCODE_ACTIVATE_CONNECTION);

    			// two bytes stating the length of the variable part of the message

    			os.write(0);
    			os.write(0);

    			} catch (IOException e) {
    				// An unreachable server is logged and skipped. The connector keeps starting
    				// and the remaining servers are still tried.
    				logmsg(sResHash.getString("CONNECTOR.MQEPASSWDSTORE.COULD.NOT.NOTIFY.THE.STORAGE.COMPONENT", new Object[] {mNotificationServers[i], e.toString()}));
    				logmsg(sResHash.getString("CONNECTOR.MQEPASSWDSTORE.WILL.START.OFFLINE.MODE"));
    				if (nSocket != null)
    					try {
    						nSocket.close();
    					} catch (IOException ce) {
    					}
    				continue;
    			}

    			logmsg(sResHash.getString("CONNECTOR.MQEPASSWDSTORE.THE.STORAGE.COMPONENT", mNotificationServers[i]));
    			if (nSocket != null)
    				try {
						nSocket.close();
					} catch (Exception e) {
						logmsg(sResHash.getString("CONNECTOR.MQEPASSWDSTORE.ERROR.CLOSING.NOTIFICATION.CONNECTION.TO.STORAGE.COMPONENT", e.toString()));
					}
    	}
    	
    	try {
    		// The 2-second pause runs whenever the list is set, even if every notification failed.
    		// An interrupt ends it early and is ignored.
    		Thread.sleep(2000);
    	} catch (InterruptedException ie) {
    	}

    }
    
    public void selectEntries() throws Exception {
    	
        if (mQueueSession == null)
            throw new Exception(sResHash.getString("CONNECTOR.MQEPASSWDSTORE.QUEUESESSION.OBJECT.IS.NULL"));
        
        
        if (mQueueReceiver == null) {
            // The receiver is created once and reused when selectEntries runs again on the same
            // session.
            mQueueReceiver = mQueueSession.createReceiver(mReadQueue);
            if (debugMode())
				debug(sResHash.getString("CONNECTOR.MQEPASSWDSTORE.QUEUE.RECEIVER.CREATED"));
        }
        
        mQueueConnection.start();
        
        if (debugMode())
			debug(sResHash.getString("CONNECTOR.MQEPASSWDSTORE.QUEUE.CONNECTION.STARTED"));

        // "If the connection is already started, the call is ignored." That is OK.
        
        notifyStorageComponent();
    }
    
    public Entry getNextEntry() throws Exception {
    	
        Message msg = null;
        
        // -1 blocks indefinitely, 0 polls, and any other value is passed to receive as a timeout
        // in milliseconds.
        if (mGetNextTimeout == -1) // return only when message has arrived
        	msg = mQueueReceiver.receive(0);
        else if (mGetNextTimeout == 0) // return immediately, even if no messages are available
        	msg = mQueueReceiver.receiveNoWait();
        else // wait at most the configured timeout
        	msg = mQueueReceiver.receive(mGetNextTimeout);
    
        // A null return ends iteration. mLastNonNullMsg keeps the previous message so
        // acknowledge() still refers to it.
        if (msg == null) // no messages
        	return null;
        
    	// Stored so that acknowledge() can confirm it. Under CLIENT_ACKNOWLEDGE, JMS acknowledges
    	// every message the session has consumed up to this one.
    	mLastNonNullMsg = msg;
    	if (debugMode())
			debug(sResHash.getString("CONNECTOR.MQEPASSWDSTORE.GETNEXTENTRY.RECEIVED.MESSAGE.OF.TYPE", msg.getClass().getName()));
            
        return messageToEntry(msg);
        
    }
    
    public void terminate() {
    	mLastNonNullMsg = null;
    	if (mQueueConnection == null)
    		return;
    	try {
    		// Stop the current connection
    		mQueueConnection.stop(); // returns after all message listeners have returned
    		mQueueConnection.close();
    		// The fields are cleared only if stop and close succeed. After this, initialize must
    		// run again before selectEntries.
    		mQueueConnection = null;
    		mQueueSession = null;
    		mQueueReceiver = null;
    		mReadQueue = null;
    	} catch (Exception e) {
			logmsg(sResHash.getString("CONNECTOR.MQEPASSWDSTORE.EXCEPTION.WHILE.CLOSING.QUEUE.CONNECTION", e));
    	}
    }
    
    /**
     * Creates an IBM Directory Integrator Entry out of the given JMS TextMessage object. 
     * The messages are expected to arrive in the following format: <br><br>
     * <code>
     * &lt;NumberOfBytesAsChar&gt;&lt;UpdateTypeValue&gt;&lt;NumberOfBytesAsCharInUserID&gt;&lt;UserID&gt;&lt;NumberOfPasswords&gt;[&lt;NumberOfBytesAsCharInPassword&gt;&lt;Password&gt;]
     * </code>
     */
    private Entry messageToEntry(Message theMessage) throws Exception {
    	
        if (!(theMessage instanceof TextMessage))
            throw new Exception(sResHash.getString("CONNECTOR.MQEPASSWDSTORE.INVALID.MESSAGE.TYPE", theMessage.getClass().getName()));
            
        Entry toReturn = new Entry();
        
        try {
            TextMessage textMessage = (TextMessage )theMessage;
            String messageText = textMessage.getText();

            // how many characters describe the update type
            int cc = 0;
            int updateTypeStringByteLength =  messageText.charAt(cc);

            // The raw field is decoded, decrypted or verified by parseMessageField before it is
            // looked up, so an unknown type is only detected after that step.
            String updateType = messageText.substring(cc + 1, cc + 1 + updateTypeStringByteLength);
 
            // set update type if possible
            toReturn.setAttribute(ATTRIBUTE_UPDATE_TYPE, getUpdateTypeValue(parseMessageField(updateType)));
            if (debugMode())
				debug(sResHash.getString("CONNECTOR.MQEPASSWDSTORE.ATTRIBUTE.UPDATETYPE"));

            cc = cc + 1 + updateTypeStringByteLength;
			
            // how many characters the user ID is made of
            int userIdStringByteLength = messageText.charAt(cc);

            String userID = messageText.substring(cc + 1, cc + 1 + userIdStringByteLength); 

            // set user ID
            toReturn.setAttribute(ATTRIBUTE_USERID, parseMessageField(userID));
            if (debugMode())
				debug(sResHash.getString("CONNECTOR.MQEPASSWDSTORE.ATTRIBUTE.USERID"));

            cc = cc + 1 + userIdStringByteLength;
			
            // the number of passwords included in the message
            int numberOfPasswords = messageText.charAt(cc);
            // set the "PasswordCount" property to the number of passwords
            toReturn.setProperty(PROPERTY_PASSWORD_COUNT, new Integer(numberOfPasswords));
            if (debugMode())
				debug(sResHash.getString("CONNECTOR.MQEPASSWDSTORE.ATTRIBUTE.PASSWORDCOUNT"));

            // parse passwords
            if (numberOfPasswords > 0) {

            	cc++;
            	for (int i = 0; i < numberOfPasswords; i++) {

            		int passwordStringByteLength = 0;
            		String password = null;
            		try {
            			// An index error here gets a password-specific message. The outer catch
            			// then logs the failure a second time before rethrowing.
            			passwordStringByteLength = messageText.charAt(cc);
            			password = messageText.substring(cc + 1, cc + 1 + passwordStringByteLength);
            		} catch (IndexOutOfBoundsException e) {

            			// print error message
            			String m = sResHash.getString("CONNECTOR.MQEPASSWDSTORE.INCORRECT.PASSWORD.UPDATE.MESSAGE.FORMAT", e.getMessage());
            			logmsg(m);
            			throw new Exception(m);


            		}

            		// add password value
            		toReturn.addAttributeValue(ATTRIBUTE_PASSWORD, parseMessageField(password));
            		if (debugMode())
            			debug(sResHash.getString("CONNECTOR.MQEPASSWDSTORE.ATTRIBUTE.PASSWORD"));

            		cc = cc + 1 + passwordStringByteLength;
            	}  // finished going through all passwords
            } // finished checking if we have any passwords in the message and parsing them if we do
 
            else {
            	// create attribute, but don't set value
				toReturn.newAttribute(ATTRIBUTE_PASSWORD);
				if (debugMode())
					debug(sResHash.getString("CONNECTOR.MQEPASSWDSTORE.ATTRIBUTE.CREATED.NOVALUES"));
            }

        } catch (Exception e) {
            logmsg(sResHash.getString("CONNECTOR.MQEPASSWDSTORE.COULD.NOT.PARSE.PASSWORD.UPDATE.MESSAGE", e.toString()));
            throw e;
        }
        return toReturn;
    }
    
    private String parseMessageField(String encoded) throws Exception {
    	if (mDecrypt) { // executed when the connector is expected to decrypt messages
    		// Every field (update type, user ID, each password) is decrypted separately with the
    		// same keystore settings.
    		return IDIPasswordCrypto.decrypt(encoded,
    				mEncKeyStorePath, mEncKeyStorePassword, 
    				mEncKeyStoreCertificateAlias, mEncKeyStoreCertificatePassword);    		
    	} else 
    	if (mPkcs7) { // executed when the connector is expected to process portioned PKCS7 messages
    		
    		// Keep this reference for when verification takes place -- it is used in the log file output.
    		X509Certificate recognizedMQeStoreCert = null;  
    		byte[] decryptedMessage = null;
    		
    		try {
    			// Each field is a base64 PKCS#7 EnvelopedData. Decrypting it with the connector
    			// key yields SignedData, whose encapsulated content is the plain field.
    			byte[] content = (new BASE64Decoder()).decodeBuffer(encoded);
        		debug(sResHash.getString("CONNECTOR.MQEPASSWDSTORE.PKCS7.CONTENT.INFO"));    		
    			
    			ContentInfo envelopedDataContent         = new ContentInfo(content);
    			EnvelopedData envelopedData              = (EnvelopedData) envelopedDataContent.getContent();
    			
        		debug(sResHash.getString("CONNECTOR.MQEPASSWDSTORE.PKCS7.DECRYPTION"));
    			SignedData signed = 
    				(SignedData) envelopedData.decrypt(
    					mMqeConnectorPrivateKey, mMqeConnectorCert).getContent();
    			
    			// Only the first certificate carried in the SignedData is treated as the signer.
    			// It must equal one of the configured store certificates exactly.
    			X509Certificate signingCert = (X509Certificate) signed.getCertificates()[0];
    			boolean recognized = false;
    			
    			for (int i = 0; i < mMqeStoreCerts.length; i++) {
    				
    				// When we have a match between one of the configured MQe Store certs 
    				// and the signer cert of a message, this message is assumed
    				// to be from the store.
    				
    				recognizedMQeStoreCert = mMqeStoreCerts[i];
    				
    				if (signingCert.equals(recognizedMQeStoreCert)) {
    					recognized = true;
    		    		debug(sResHash.getString("CONNECTOR.MQEPASSWDSTORE.PKCS7.SIGNER.RECOGNIZED"));
    					break;    					
    				}
    			}
  
    			if (!recognized) { // Couldn't recognize the signer.					
    				String m = sResHash.getString("CONNECTOR.MQEPASSWDSTORE.PKCS7.NO.SIGNER");
    				logmsg(m);
    				throw new Exception(m);
    			}
    			
    			String certSubjectName = recognizedMQeStoreCert.getSubjectDN().getName();
    			// The signature is checked against the configured certificate that matched, not
    			// the copy embedded in the message.
    			boolean verified = signed.verify(recognizedMQeStoreCert);
    			
    			if (verified) {    				
    				debug(sResHash.getString("CONNECTOR.MQEPASSWDSTORE.PKCS7.MESSAGE.VERIFIED", certSubjectName));			
    				
        			decryptedMessage = signed.getEncapsulatedContentInfo().getContent();      			
        			String decryptedMessageString = null;                    			
        			try {
        				decryptedMessageString = new String(decryptedMessage, "UTF8");
        			} catch (UnsupportedEncodingException use) {
        				logmsg(sResHash.getString("CONNECTOR.MQEPASSWDSTORE.PKCS7.UNSUPPORTED.ENCODING", use.getMessage()));
        				// The fallback decodes with the platform default charset, which may give
        				// different text for non-ASCII content.
        				decryptedMessageString = new String(decryptedMessage); 
        			}
        			
                    // give out verified message
        			logmsg(sResHash.getString("CONNECTOR.MQEPASSWDSTORE.PKCS7.DECRYPTION.SUCCESSFUL"));
        			return decryptedMessageString;
    			} else {
    				
    				// failing to verify means that the message was not sent by one of the trusted MQe stores
    				
    				String m = sResHash.getString("CONNECTOR.MQEPASSWDSTORE.PKCS7.INVALID.VERIFICATION", certSubjectName);
    				logmsg(m);
    				throw new Exception(m);    				
    			}    			    			
    		} catch (PKCSException pe) {
    			logmsg(sResHash.getString("CONNECTOR.MQEPASSWDSTORE.PKCS7.STANDARD.PKCSEXCEPTION", pe.getMessage()));
    			throw pe;    			
    		}    			
    	}  else {
    		      		
    		// Use the field as read from the message.					
    		return encoded;
    	}
    }

    /**
     * Returns the internal representation of the given update type -- or if the update type is invalid, throws an exception. 
     */
    private String getUpdateTypeValue(String updateType) throws Exception
    {
    	// Keys and values are the same strings, so a valid type comes back unchanged. Matching is
    	// case-sensitive.
    	String result = (String )mUpdateTypeValues.get(updateType);
    	if (result == null)
    		throw new Exception(sResHash.getString("CONNECTOR.MQEPASSWDSTORE.MESSAGE.CONTAINS.INVALID.UPDATE.TYPE", updateType));
    	return result;
    }
    
    public String getVersion() { return "2.3-di6.1.1 1.21 2006/12/20"; }

	public String acknowledge() {
		// Does nothing in auto-acknowledge mode or before any message has arrived. It returns null
		// on success and the exception text on failure.
		if (mAcknowledgeMode == QueueSession.CLIENT_ACKNOWLEDGE && mLastNonNullMsg != null) {
			try {
				mLastNonNullMsg.acknowledge();
				return null;
			} catch (JMSException e) {
				return e.toString();
			}
		}
		return null;
	}
    
}
