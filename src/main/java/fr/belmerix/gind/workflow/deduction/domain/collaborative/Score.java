/*
 * Combines a pertinence and an expertise into a single value, their arithmetic mean, computed once
 * in the constructor. Ordering, equality and hashing all use only that value.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative;

import java.util.Objects;

public class Score implements Comparable<Score> {

    Double value = null;
    Pertinence pertinence = null;
    Expertise expertise = null;

    public Score(Pertinence pertinence, Expertise expertise) {
        this.pertinence = pertinence;
        this.expertise = expertise;

        // average of pertinence and expertise
        this.value = (pertinence.getValue() + expertise.getValue()) / 2D;
    }

    public Pertinence getPertinence() {
        return pertinence;
    }

    public Expertise getExpertise() {
        return expertise;
    }

    public Double getValue() {
        return value;
    }

    @Override
    public int compareTo(Score p) {
        // Ascending order, so the highest score sorts last.
        return Double.compare(getValue(), p.getValue());
    }

    @Override
    public int hashCode() {
        return Objects.hash(value);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Score other = (Score) obj;
        // Scores with different parts but the same mean are equal, which keeps equals consistent
        // with compareTo.
        return Objects.equals(value, other.value);
    }


}
