// Does the host's part: configures the connector from key=value arguments and runs it in Iterator mode.
import com.ibm.di.connector.MQePasswordStoreConnector;
import com.ibm.di.entry.Entry;

public class RunConnector {

	public static void main(String[] args) throws Exception {
		MQePasswordStoreConnector connector = new MQePasswordStoreConnector();
		// Splits at the first '=', so "a=b=c" sets param a to "b=c"; an argument with no '=' makes
		// indexOf return -1, and substring(0, -1) throws.
		for (String arg : args)
			connector.setParam(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
		System.out.println(connector.getVersion());
		try {
			connector.initialize(null);
			connector.selectEntries();
			Entry entry;
			while ((entry = connector.getNextEntry()) != null) {
				System.out.println(entry);
				String ack = connector.acknowledge();
				if (ack != null)
					System.out.println(ack);
			}
		} finally {
			// Placed in finally so that the connector is terminated even when initialize,
			// selectEntries or a read throws.
			connector.terminate();
		}
	}
}
