package com.ibm.di.connector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.di.entry.Entry;
import com.ibm.di.systemqueue.SystemQueueEngine;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Drives the connector as the host does, against a broker embedded in this JVM. */
public class MQePasswordStoreConnectorTest {

	private static final String KEYSTORE = "src/test/resources/connector.p12";

	private static Connection sConnection;

	private static Session sSession;

	private static MessageProducer sProducer;

	private MQePasswordStoreConnector mConnector;

	@BeforeClass
	public static void startBroker() throws Exception {
		System.setProperty("systemqueue.url", "vm://localhost?broker.persistent=false");
		// This connection keeps the embedded broker alive between the connector's sessions.
		sConnection = SystemQueueEngine.getMQeQueueConnectionFactory().createConnection();
		sSession = sConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		sProducer = sSession.createProducer(sSession.createQueue("passwords"));
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		sConnection.close();
	}

	@After
	public void terminate() {
		if (mConnector != null)
			mConnector.terminate();
	}

	private MQePasswordStoreConnector start(String... params) throws Exception {
		mConnector = new MQePasswordStoreConnector();
		mConnector.setParam("getNextTimeout", "1000");
		for (int i = 0; i < params.length; i += 2)
			mConnector.setParam(params[i], params[i + 1]);
		mConnector.initialize(null);
		mConnector.selectEntries();
		return mConnector;
	}

	private static void send(String type, String userId, String... passwords) throws Exception {
		StringBuilder text = new StringBuilder().append((char) type.length()).append(type)
				.append((char) userId.length()).append(userId).append((char) passwords.length);
		for (String password : passwords)
			text.append((char) password.length()).append(password);
		sProducer.send(sSession.createTextMessage(text.toString()));
	}

	private static void assertEntry(Entry entry, String type, String userId, String... passwords) {
		assertEquals(Arrays.asList(type), entry.getAttribute("UpdateType"));
		assertEquals(Arrays.asList(userId), entry.getAttribute("UserId"));
		assertEquals(Arrays.asList((Object[]) passwords), entry.getAttribute("Passwords"));
		assertEquals(passwords.length, entry.getProperty("PasswordCount"));
	}

	private static KeyStore keyStore(String path) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(path)) {
			keyStore.load(in, "changeit".toCharArray());
		}
		return keyStore;
	}

	@Test
	public void plainUpdatesBecomeEntriesUntilTheQueueIsEmpty() throws Exception {
		send("replace", "alice", "s3cret", "older");
		send("delete", "bob");
		start();
		assertEquals("2.3-di6.1.1 1.21 2006/12/20", mConnector.getVersion());
		assertEntry(mConnector.getNextEntry(), "replace", "alice", "s3cret", "older");
		assertEntry(mConnector.getNextEntry(), "delete", "bob");
		assertNull(mConnector.getNextEntry());
	}

	@Test(timeout = 20000)
	public void unparsableTimeoutWaitsForTheNextMessage() throws Exception {
		start("getNextTimeout", "soon");
		new Thread(() -> {
			try {
				Thread.sleep(1500);
				send("add", "carol", "pw");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		assertEntry(mConnector.getNextEntry(), "add", "carol", "pw");
	}

	@Test
	public void malformedMessagesAndSettingsAreRefused() throws Exception {
		send("rename", "alice");
		sProducer.send(sSession.createBytesMessage());
		sProducer.send(sSession.createTextMessage("\u0003add\u0005alice\u0002\u0002pw"));
		start();
		assertTrue(assertThrows(Exception.class, mConnector::getNextEntry).getMessage().contains("invalid update type rename"));
		assertTrue(assertThrows(Exception.class, mConnector::getNextEntry).getMessage().contains("only text messages"));
		assertTrue(assertThrows(Exception.class, mConnector::getNextEntry).getMessage().contains("Incorrect password update message format"));
		mConnector.terminate();

		mConnector = new MQePasswordStoreConnector();
		mConnector.setParam("decryptMessages", "true");
		mConnector.setParam("usePkcs7", "true");
		assertTrue(assertThrows(Exception.class, () -> mConnector.initialize(null)).getMessage().contains("cannot both be true"));
	}

	@Test
	public void storageComponentsAreNotifiedAndUnreachableOnesSkipped() throws Exception {
		int closedPort;
		try (ServerSocket closed = new ServerSocket(0)) {
			closedPort = closed.getLocalPort();
		}
		try (ServerSocket server = new ServerSocket(0)) {
			start("storageNotification", "localhost:" + closedPort + ",\nlocalhost:" + server.getLocalPort());
			try (Socket socket = server.accept()) {
				assertArrayEquals(new byte[] {0, 0, 125, 0, 0}, socket.getInputStream().readAllBytes());
			}
		}
	}

	@Test
	public void malformedStorageEntriesAbortBeforeAnyNotification() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			server.setSoTimeout(500);
			for (String bad : new String[] {"localhost", "localhost:http"}) {
				mConnector = new MQePasswordStoreConnector();
				mConnector.setParam("storageNotification", "localhost:" + server.getLocalPort() + " " + bad);
				mConnector.initialize(null);
				assertThrows(Exception.class, mConnector::selectEntries);
				mConnector.terminate();
				assertThrows(SocketTimeoutException.class, server::accept);
			}
		}
	}

	@Test
	public void unacknowledgedMessagesComeAgainInTheNextSession() throws Exception {
		send("add", "dave", "pw");
		start("autoAcknowledge", "false");
		assertEntry(mConnector.getNextEntry(), "add", "dave", "pw");
		mConnector.terminate();
		start("autoAcknowledge", "false");
		assertEntry(mConnector.getNextEntry(), "add", "dave", "pw");
		assertNull(mConnector.acknowledge());
		mConnector.terminate();
		start("autoAcknowledge", "false");
		assertNull(mConnector.getNextEntry());
	}

	@Test
	public void terminatedConnectorRefusesToSelect() throws Exception {
		start().terminate();
		assertThrows(Exception.class, mConnector::selectEntries);
	}

	@Test
	public void encryptedFieldsAreDecryptedWithTheKeystoreKey() throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, keyStore(KEYSTORE).getCertificate("connector"));
		String[] fields = {"replace", "erin", "new", "old"};
		for (int i = 0; i < fields.length; i++)
			fields[i] = Base64.getEncoder().encodeToString(cipher.doFinal(fields[i].getBytes(StandardCharsets.UTF_8)));
		send(fields[0], fields[1], fields[2], fields[3]);
		start("decryptMessages", "true", "keyStoreFilePath", KEYSTORE, "keyStoreFilePassword", "changeit",
				"keyStoreCertificateAlias", "connector");
		assertEntry(mConnector.getNextEntry(), "replace", "erin", "new", "old");
	}

	/** Signs the field with the key and certificate, then envelopes it to the connector's certificate. */
	private static String pkcs7(String field, PrivateKey signerKey, X509Certificate signerCert) throws Exception {
		CMSSignedDataGenerator signer = new CMSSignedDataGenerator();
		signer.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(signerKey), signerCert));
		signer.addCertificate(new JcaX509CertificateHolder(signerCert));
		byte[] signed = signer.generate(new CMSProcessableByteArray(field.getBytes(StandardCharsets.UTF_8)), true).getEncoded();
		CMSEnvelopedDataGenerator enveloper = new CMSEnvelopedDataGenerator();
		enveloper.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator((X509Certificate) keyStore(KEYSTORE).getCertificate("connector")));
		return Base64.getEncoder().encodeToString(enveloper.generate(new CMSProcessableByteArray(signed),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).build()).getEncoded());
	}

	@Test
	public void pkcs7FieldsFromATrustedStoreAreVerifiedAndOthersRefused() throws Exception {
		KeyStore keyStore = keyStore(KEYSTORE);
		PrivateKey storeKey = (PrivateKey) keyStore.getKey("store", "changeit".toCharArray());
		X509Certificate storeCert = (X509Certificate) keyStore.getCertificate("store");
		KeyStore strangers = keyStore("src/test/resources/stranger.p12");
		PrivateKey strangerKey = (PrivateKey) strangers.getKey("stranger", "changeit".toCharArray());
		send(pkcs7("add", storeKey, storeCert), pkcs7("frank", storeKey, storeCert), pkcs7("pw", storeKey, storeCert));
		send(pkcs7("add", strangerKey, (X509Certificate) strangers.getCertificate("stranger")), pkcs7("frank", storeKey, storeCert));
		send(pkcs7("add", strangerKey, storeCert), pkcs7("frank", storeKey, storeCert));
		start("usePkcs7", "true", "pkcs7KeyStoreFilePath", KEYSTORE, "pkcs7KeyStoreFilePassword", "changeit",
				"pkcs7MqeConnectorCertificateAlias", "connector");
		assertEntry(mConnector.getNextEntry(), "add", "frank", "pw");
		assertTrue(assertThrows(Exception.class, mConnector::getNextEntry).getMessage().contains("not a trusted store"));
		assertTrue(assertThrows(Exception.class, mConnector::getNextEntry).getMessage().contains("does not verify"));
		mConnector.terminate();

		assertThrows(Exception.class, () -> start("usePkcs7", "true", "pkcs7KeyStoreFilePath", KEYSTORE,
				"pkcs7KeyStoreFilePassword", "wrong", "pkcs7MqeConnectorCertificateAlias", "connector"));
	}
}
