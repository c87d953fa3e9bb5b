package com.zalneno.tools.dataset.model;

/**
 * Interface to allow validation of user input before committing data into
 * the model.
 *
 * @see com.zalneno.tools.dataset.model.DatasetTableModel
 */

public interface CellValidator {

   /**
     * Validating input to the Dataset Table Model manually instead of default using the Dataset
     *
     * @param model Dataset Table Model using this validator
     * @param row Row index of the cell in question
     * @param columnName Column name in this cell
     * @param oldValue old value of the cell
     * @param newValue new Value of the cell
     *
     * @return true if the new value is accepted
     */

    public boolean validate (DatasetTableModel model, int row, String columnName, Object oldValue, Object newValue);
}
