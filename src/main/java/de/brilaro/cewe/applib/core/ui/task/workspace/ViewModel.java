package de.brilaro.cewe.applib.core.ui.task.workspace;

import std.datasource.DTO;

/**
 * One row of the project list: the project's (or a synthetic row's) DTO and how it shows.
 */
public class ViewModel {
    public enum ViewModelMode {
        NORMAL,
        MULTISELECT
    }

    private final DTO mDTO;
    private ViewModelMode mMode;

    public ViewModel(DTO dto, ViewModelMode mode) {
        mDTO = dto;
        mMode = mode;
    }

    public DTO getDTO() {
        return mDTO;
    }

    public ViewModelMode getViewMode() {
        return mMode;
    }

    public void setViewMode(ViewModelMode mode) {
        mMode = mode;
    }
}
