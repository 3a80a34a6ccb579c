/*
 * A mutable holder for one car row, all values kept as strings and set together by setCarDetail.
 * Only the three id values can be read back, through the detail getters, and each of them returns
 * null until setCarDetail has run.
 */
package com.landazo.dassistance.database;

/**
 * One row of tableCarList. The three details are manufacture_id, model_id and fuel_id.
 */
public class CarDetail {
    private String uniqueId, manufacture, model, fuelType, displacement, releaseYear;
    private String detailOne, detailTwo, detailThree;

    public void setCarDetail(String uniqueId, String manufacture, String model, String fuelType, String displacement,
                             String releaseYear, String manufactureId, String modelId, String fuelId) {
        this.uniqueId = uniqueId;
        this.manufacture = manufacture;
        this.model = model;
        this.fuelType = fuelType;
        this.displacement = displacement;
        this.releaseYear = releaseYear;
        this.detailOne = manufactureId;
        this.detailTwo = modelId;
        this.detailThree = fuelId;
    }

    public String getDetailOne() {
        return detailOne;
    }

    public String getDetailTwo() {
        return detailTwo;
    }

    public String getDetailThree() {
        return detailThree;
    }
}
