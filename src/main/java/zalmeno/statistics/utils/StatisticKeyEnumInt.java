package zalmeno.statistics.utils;

/**
 * Chiave di un punto di misura dei tempi di esecuzione
 */
public interface StatisticKeyEnumInt {

	String getName();

}
