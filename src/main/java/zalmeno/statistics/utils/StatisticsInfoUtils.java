package zalmeno.statistics.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.MDC;

/**
 * Tempi di esecuzione del thread corrente, misurati per chiave, e informazioni addizionali della richiesta
 * (correlation id e ip del client sono riportati nel MDC del log)
 */
public class StatisticsInfoUtils {

	private static final ThreadLocal<AdditionalInfo> additionalInfo = new ThreadLocal<AdditionalInfo>();

	public static class AdditionalInfo {

		private final long initTime = System.currentTimeMillis();
		private final Map<String, Long> startTimes = new LinkedHashMap<String, Long>();
		private final Map<String, Long> elapsedTimes = new LinkedHashMap<String, Long>();

		public void setCorrelationId(String correlationId) {
			MDC.put("correlationId", correlationId);
		}

		public void setClinetIp(String clinetIp) {
			MDC.put("clientIp", clinetIp);
		}

		/**
		 * @return millisecondi trascorsi dall'inizializzazione
		 */
		public long getTotalTime() {
			return System.currentTimeMillis() - initTime;
		}
	}

	public static void initStatisticInfo() {
		additionalInfo.set(new AdditionalInfo());
	}

	public static AdditionalInfo getAdditionalInfo() {
		return additionalInfo.get();
	}

	public static void start(StatisticKeyEnumInt key) {
		AdditionalInfo info = additionalInfo.get();
		if (info != null) {
			info.startTimes.put(key.getName(), System.currentTimeMillis());
		}
	}

	public static void end(StatisticKeyEnumInt key) {
		AdditionalInfo info = additionalInfo.get();
		if (info != null && info.startTimes.containsKey(key.getName())) {
			info.elapsedTimes.put(key.getName(), System.currentTimeMillis() - info.startTimes.remove(key.getName()));
		}
	}

	/**
	 * @return i millisecondi misurati per ciascuna chiave, es. [C=1ms E=20ms]
	 */
	public static String retriveStatics() {
		StringBuilder sb = new StringBuilder("[");
		AdditionalInfo info = additionalInfo.get();
		if (info != null) {
			for (Map.Entry<String, Long> entry : info.elapsedTimes.entrySet()) {
				sb.append(sb.length() > 1 ? " " : "").append(entry.getKey()).append("=").append(entry.getValue()).append("ms");
			}
		}
		String retval = sb.append("]").toString();
		// nel MDC, per i layout (es. JSON) che non riportano i tempi nel messaggio
		MDC.put("statistics", retval);
		return retval;
	}

	public static void clearAll() {
		additionalInfo.remove();
		MDC.remove("correlationId");
		MDC.remove("clientIp");
		MDC.remove("statistics");
	}
}
