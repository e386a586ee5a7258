/*
 * Bean with name and age, used as the target type when a Person is converted through XML.
 */
package com.cydavik.ccnoc.common.castor;

/** A bean with the same properties as {@link Person}. */
public class Contact {
    private String m_name;
    private int m_age;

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
}
