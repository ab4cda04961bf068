/*
 * Immutable holder for a book's id, tradoNo and name, set once through the constructor and read
 * only through getters.
 */
package com.belnevia.Exercise.bean;

public class Book {
    private String id;
    private String tradoNo;
    private String bookName;

    public Book(String id, String tradoNo, String bookName) {
        this.id = id;
        this.tradoNo = tradoNo;
        this.bookName = bookName;
    }

    public String getId() {
        return id;
    }

    public String getTradoNo() {
        return tradoNo;
    }

    public String getBookName() {
        return bookName;
    }
}
