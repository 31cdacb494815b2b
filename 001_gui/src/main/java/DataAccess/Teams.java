/*
 * Persists a school and team name pair with a generated id. Main.AddTeam creates it after looking
 * for the same pair, and Main.DeleteTeams removes it. Nothing links it to Schools or Details
 * except matching name strings.
 */
package DataAccess;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class Teams implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    private long id;

    private String School;
	private String Team;

    public Teams() {}

    Teams(String School, String Team) {
        this.School = School;
        this.Team = Team;
    }

    public Long getId() {
        return id;
    }

    public String getSchool() {
        return School;
    }
    public String getTeam() {
        return Team;
    }

    @Override
    public String toString() {
        return String.format("(%d, %s, %s)", id, School, Team);
    }
}
