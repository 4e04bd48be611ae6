package zalmeno.webservice.common;

import zalmeno.statistics.utils.StatisticKeyEnumInt;

/**
 * Enum che notifica in quale punto del servizio si trova l'esecuzione, al fine di fare analisi successivamente
 * */
public enum BaseMethodStatisticsKeyEnum implements StatisticKeyEnumInt {
	
	BASE_METHOD_CONSTRUCTOR("C"),
	
	BASE_METHOD_EXECUTE("E");

	private String name;
	
	private BaseMethodStatisticsKeyEnum(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
	
}
