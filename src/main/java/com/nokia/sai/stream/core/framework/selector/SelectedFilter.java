/*
 * Unwraps selected entities, passing on the data of those marked selected for one configured id
 * and dropping the rest.
 */
package com.nokia.sai.stream.core.framework.selector;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.grouping.entity.ISelectedEntity;
import com.nokia.sai.stream.core.framework.unit.ItemUnit;

import java.util.List;

public class SelectedFilter extends ItemUnit {

    private static final long serialVersionUID = 1L;

    private List<ParamDefConfig> params = null;

    /**
     * The id checked against each entity; it stays 0 until init parses it.
     */
    private int selectedId = 0;

    public SelectedFilter() {

    }

    @Override
    public void setParams(List<ParamDefConfig> params) {
        this.params = params;
    }

    @Override
    public void init() throws AppException {
        // Reads the id from the first parameter's name, not its value; setParams must run first
        // with a non-empty list whose first name is an integer, or parsing throws.
        this.selectedId = Integer.parseInt(params.get(0).getParamName());
    }

    @Override
    public void prepare() throws AppException {

    }

    @Override
    public Object execute(Object data) {
        // Every input must be an ISelectedEntity; returning null lets ItemUnit's batch execute
        // drop unselected items.
        ISelectedEntity selectedEntity = (ISelectedEntity) data;
        if (selectedEntity.isSelected(selectedId)) {
            return selectedEntity.getData();
        }
        return null;
    }

}
