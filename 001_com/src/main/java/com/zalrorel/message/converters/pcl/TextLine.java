package com.zalrorel.message.converters.pcl;

import java.util.ArrayList;

/**
 * This class defines a text line object
 */
public class TextLine
{

	/**
	 * One page; its runs are kept in input order, which is also the drawing order.
	 */
	PageSize pageBox;
	ArrayList<CharacterEntry> runs = new ArrayList<>();

	/**
	 * Configure the object to add a run
	 * 
	 * @param run
	 *            - The run
	 */
	void addRun(CharacterEntry run)
	{
		runs.add(run);
	}

	/**
	 * Return the run count
	 * 
	 * @return count
	 */
	int runCount()
	{
		return runs.size();
	}

	/**
	 * Set the page box
	 * 
	 * @param box
	 *            - The box
	 */
	void setPageBox(PageSize box)
	{
		pageBox = box;
	}

	/**
	 * Return the list of runs
	 * 
	 * @return runs
	 */
	ArrayList<CharacterEntry> getRuns()
	{
		return runs;
	}
}
