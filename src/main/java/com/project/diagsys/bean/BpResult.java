/*
 * Blood-pressure upload data: a user id, which may be null, and a list of integer pressure
 * readings.
 */
package com.project.diagsys.bean;

import java.util.List;

public class BpResult {
    private Long userId;
    private List<Integer> pressure;

    public BpResult(Long userId, List<Integer> pressure) {
        this.userId = userId;
        this.pressure = pressure;
    }
}
