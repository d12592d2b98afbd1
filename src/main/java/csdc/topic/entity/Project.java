package csdc.topic.entity;

import lombok.Data;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * 项目
 */
@Data
@Entity
public class Project implements Serializable {
    /**
     * Fixed so the List<Project> serialized at PathConfig.ProjectsPath still reads after
     * compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    @Id
    private String id;
    private String name;
    private String disciplineType;
    // path of the application file; its last segment names the text
    private String cfile;
    private String grantedId;
    private String ctype;
    private Integer year;
}
