/*
 * Holds the filter choices for a message export: an ID range, a date range on a named field, a set
 * of accepted status codes, and the delete-after-export flag and export name. Each "with" flag
 * switches its criterion on. The range and set values are stored whether or not their flag is on,
 * and are read back unchanged.
 */
package com.zalrorel.message;

import java.util.Date;
import java.util.Set;

public class ExportCriteria
{
  private boolean withId;
  private int startId;
  private int endId;
  private boolean withDate;
  private String field;
  private Date startDate;
  private Date endDate;
  private boolean withStatus;
  /**
   * Status codes accepted by containsId; this must be set through setIds or the full constructor
   * before containsId is called.
   */
  private Set<String> ids;
  private boolean deleteAfterExport;
  private String exportName;

  public boolean isDeleteAfterExport()
  {
    return this.deleteAfterExport;
  }

  public void setDeleteAfterExport(boolean deleteAfterExport) {
    this.deleteAfterExport = deleteAfterExport;
  }

  public String getExportName() {
    return this.exportName;
  }

  public void setExportName(String exportName) {
    this.exportName = exportName;
  }

  /**
   * Leaves all flags false, IDs at 0 and references null, so any criterion that is switched on
   * needs its setters called.
   */
  public ExportCriteria()
  {
  }

  public void setWithDate(boolean withDate) {
    this.withDate = withDate;
  }

  public void setWithId(boolean withId) {
    this.withId = withId;
  }

  public void setWithStatus(boolean withStatus) {
    this.withStatus = withStatus;
  }

  public void setField(String field) {
    this.field = field;
  }

  public void setEndDate(Date endDate) {
    this.endDate = endDate;
  }

  public void setEndId(int endId) {
    this.endId = endId;
  }

  public void setStartDate(Date startDate) {
    this.startDate = startDate;
  }

  public void setStartId(int startId) {
    this.startId = startId;
  }

  public void setIds(Set<String> ids) {
    this.ids = ids;
  }

  /**
   * Fills every criterion except deleteAfterExport and exportName, which stay false and null until
   * their setters run.
   */
  public ExportCriteria(boolean withId, int startId, int endId, boolean withDate, String field, Date startDate, Date endDate, boolean withStatus, Set<String> ids)
  {
    this.withId = withId;
    this.startId = startId;
    this.endId = endId;
    this.withDate = withDate;
    this.field = field;
    this.startDate = startDate;
    this.endDate = endDate;
    this.withStatus = withStatus;
    this.ids = ids;
  }

  public boolean isWithDate()
  {
    return this.withDate;
  }

  public boolean isWithId()
  {
    return this.withId;
  }

  public String getField()
  {
    return this.field;
  }

  public Date getEndDate()
  {
    return this.endDate;
  }

  public int getEndId()
  {
    return this.endId;
  }

  public Date getStartDate()
  {
    return this.startDate;
  }

  public int getStartId()
  {
    return this.startId;
  }

  public boolean isWithStatus()
  {
    return this.withStatus;
  }

  /**
   * Exact membership test on ids; after the no-argument constructor without setIds this throws
   * NullPointerException.
   */
  public boolean containsId(String statusCode) {
    return this.ids.contains(statusCode);
  }
}
