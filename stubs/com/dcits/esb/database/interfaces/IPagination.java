package com.dcits.esb.database.interfaces;

import java.util.List;

/**
 * Stand-in for the participation runtime's query page: the rows of one page and the number of
 * rows of the whole query.
 */
public interface IPagination {

	public int getTotal();

	public <T> List<T> getRows();
}
