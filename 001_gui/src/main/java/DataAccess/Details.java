/*
 * Persists one glider's wing measurements for a school and team pair through JPA. Main creates
 * rows with the package-private constructor and reads them back with queries on School and Team.
 * After creation, only the four wing values can be changed, through the setters.
 */
package DataAccess;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class Details implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Assigned by the persistence provider when the row is stored; getId boxes it into a Long.
     */
    @Id
    @GeneratedValue
    private long id;

    private String School;
	private String Team;
	private double WingTE; //wing trailing edge
	private double WingLE; //wing leading edge
	private double WingRC; //wing root chord
	private double WingTC; //wing tip chord

    public Details() {}

    /**
     * School and Team are set only here, so a row's pair is fixed once it is created.
     */
    Details(String School, String Team, double WingTE, double WingLE, double WingRC, double WingTC) {
        this.School = School;
        this.Team = Team;
		this.WingTE = WingTE;
		this.WingLE = WingLE;
		this.WingRC = WingRC;
		this.WingTC = WingTC;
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

	public double getWingTE() {
        return WingTE;
	}
	
	public double getWingLE() {
        return WingLE;
	}

	public double getWingRC() {
        return WingRC;
	}

	public double getWingTC() {
        return WingTC;
	}

	public void setWingTE(double WingTE) {
		this.WingTE = WingTE;
	 }

	 public void setWingLE(double WingLE) {
		this.WingLE = WingLE;
	 }

	 public void setWingRC(double WingRC) {
		this.WingRC = WingRC;
	 }

	 public void setWingTC(double WingTC) {
		this.WingTC = WingTC;
	 }

    @Override
    public String toString() {
        // id is printed with %d, so an entity that has not yet been persisted shows 0.
        return String.format("(%d, %s, %s, %f, %f, %f, %f)", id, School, Team, WingTE, WingLE, WingRC, WingTC);
    }
}
