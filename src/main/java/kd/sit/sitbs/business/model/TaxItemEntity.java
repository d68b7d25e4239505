package kd.sit.sitbs.business.model;

/**
 * A tax item as the tax template pages keep it in their page cache (JSON): its id and name.
 */
public class TaxItemEntity {
    private Long id;
    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
