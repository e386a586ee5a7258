/*
 * Bean with a name and an age whose equality compares both, so a clone rebuilt from XML can be
 * checked against the original.
 */
package com.cydavik.ccnoc.common.castor;

/** A plain bean for the Castor tests; Castor names elements after top-level classes only. */
public class Person {
    private String m_name;
    private int m_age;

    public Person() {
    }

    public Person(String name, int age) {
        m_name = name;
        m_age = age;
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    public int getAge() {
        return m_age;
    }

    public void setAge(int age) {
        m_age = age;
    }

    public boolean equals(Object o) {
        return o instanceof Person && ((Person) o).m_age == m_age && ((Person) o).m_name.equals(m_name);
    }

    /**
     * Uses the age alone, which keeps equal persons on equal hash codes since equals also compares
     * age.
     */
    public int hashCode() {
        return m_age;
    }
}
