package csdc.topic.entity;

import csdc.topic.enums.DisciplineType;
import lombok.Data;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;

/**
 * 主题
 */
@Data
@Entity
public class Topic {

    @Id
    private String id;
    // INDEX is a reserved word in MariaDB
    @Column(name = "topic_index")
    private int index;
    // labels split by ";"
    private String topLabels;
    /**
     * Stored by constant name, so renaming a DisciplineType constant orphans rows already stored.
     */
    @Enumerated(EnumType.STRING)
    private DisciplineType disciplineType;
}
