/*
 * Persists one school name with a generated id. Main.AddSchool creates rows through the
 * package-private constructor after checking the name is new, and with no setter, a stored name
 * changes only by deleting the row.
 */
package DataAccess;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class Schools implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    private long id;

    private String School;

    public Schools() {}

    Schools(String School) {
        this.School = School;
    }

    public Long getId() {
        return id;
    }

    public String getSchool() {
        return School;
    }

    @Override
    public String toString() {
        return String.format("(%d, %s)", id, School);
    }
}
