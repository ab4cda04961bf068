/*
 * Declares the greenDAO schema for the app's model package and writes the generated entity and Dao
 * sources into the folder named by the first argument. Books own menus and wrong notes through
 * string ids, menus own exercise groups, exercises own records, and each wrong note points at one
 * exercise. Each relation is built from a property the child entity declares first and then hands
 * to addToOne or addToMany, so that property must exist before the relation that names it. main
 * reads args[0] only after building the schema, and without an argument it throws before anything
 * is written.
 */
import de.greenrobot.daogenerator.DaoGenerator;
import de.greenrobot.daogenerator.Entity;
import de.greenrobot.daogenerator.Index;
import de.greenrobot.daogenerator.Property;
import de.greenrobot.daogenerator.Schema;

import java.io.File;

/**
 * The app's greenDAO schema: the build runs this class to write the model package
 * (entities, Daos, DaoMaster, DaoSession) into the folder given as its argument.
 */
public class ExerciseDaoGenerator {

    public static void main(String[] args) throws Exception {
        // Version 1 is the schema number the generated DaoMaster carries; the second argument is
        // the Java package of the generated classes.
        Schema schema = new Schema(1, "com.belnevia.Exercise.model");

        Entity book = schema.addEntity("Book");
        // Books are keyed by their string id rather than an autoincrement row id, so writes with
        // the same bookId address the same row.
        book.addStringProperty("bookId").primaryKey();
        book.addStringProperty("bookName");
        book.addStringProperty("publishingId");
        book.addStringProperty("subjectId");
        book.addStringProperty("grade");
        book.addStringProperty("bookTypeId");
        book.addStringProperty("downloadTryUrl");
        book.addStringProperty("downloadCompletedUrl");
        book.addStringProperty("coverImageUrl");
        book.addByteArrayProperty("coverImage");
        // notNull makes these primitive boolean columns that must always hold a value.
        book.addBooleanProperty("download").notNull();
        book.addBooleanProperty("isPurchased").notNull();
        book.addBooleanProperty("isCompleted").notNull();

        Entity menu = schema.addEntity("Menu");
        menu.addStringProperty("menuId").primaryKey();
        menu.addIntProperty("menuKind").notNull();
        menu.addStringProperty("unitName");
        menu.addIntProperty("beginPage").notNull();
        menu.addFloatProperty("completed");
        // One boodId column serves both directions: addToOne gives a menu its book, and addToMany
        // gives a book its menus by matching this column against the book's key.
        Property boodId = menu.addStringProperty("boodId").getProperty();
        menu.addToOne(book, boodId, "book");
        book.addToMany(menu, boodId, "bookToMenu");

        Entity group = schema.addEntity("ExerciseGroup");
        group.addIdProperty().autoincrement();
        group.addStringProperty("exerciseGroupName");
        Property groupLevel = group.addIntProperty("groupLevel").notNull().getProperty();
        Property groupBookId = group.addStringProperty("bookId").getProperty();
        Property exerciseGroupId = group.addIntProperty("exerciseGroupId").notNull().getProperty();
        group.addIntProperty("kindId").notNull();
        Property exerciseId = group.addIntProperty("exerciseId").notNull().getProperty();
        group.addBooleanProperty("needScore").notNull();
        Property groupMenuId = group.addStringProperty("menuId").getProperty();
        group.addIntProperty("parentExerciseGroupId").notNull();
        group.addIntProperty("score");
        // a re-imported book replaces its groups instead of adding copies
        Index sameGroup = new Index();
        sameGroup.addProperty(groupBookId);
        sameGroup.addProperty(groupLevel);
        sameGroup.addProperty(exerciseGroupId);
        sameGroup.addProperty(exerciseId);
        sameGroup.makeUnique();
        group.addIndex(sameGroup);
        // ExerciseGroup.menuId links each group to its menu; only Menu gets a list, and groups
        // have no toOne back to their menu.
        menu.addToMany(group, groupMenuId, "menuToExerciseGroup");

        Entity exercise = schema.addEntity("Exercise");
        exercise.addStringProperty("id").primaryKey();
        exercise.addIntProperty("exerciseIndex").notNull();
        exercise.addIntProperty("exerciseGroupId");
        exercise.addStringProperty("bookId");
        exercise.addFloatProperty("completed");
        exercise.addIntProperty("kindId").notNull();
        exercise.addStringProperty("beginTime");
        exercise.addStringProperty("duration");
        exercise.addStringProperty("answer");
        exercise.addStringProperty("question");
        exercise.addStringProperty("topicImg");
        exercise.addStringProperty("choise");

        Entity record = schema.addEntity("Record");
        record.addIdProperty().autoincrement();
        Property recordExerciseId = record.addStringProperty("exerciseId").getProperty();
        record.addStringProperty("leftOrRight");
        record.addStringProperty("content");
        record.addFloatProperty("score");
        record.addStringProperty("attributeTextJson");
        // recordList collects every Record whose exerciseId equals this exercise's string id, so
        // an exercise can hold any number of records.
        exercise.addToMany(record, recordExerciseId, "recordList");

        Entity wrongNote = schema.addEntity("WrongNote");
        // exerciseId is both the wrong note's primary key and its link to the exercise, so each
        // exercise has at most one wrong note.
        Property noteExerciseId = wrongNote.addStringProperty("exerciseId").primaryKey().getProperty();
        Property noteBookId = wrongNote.addStringProperty("bookId").getProperty();
        wrongNote.addStringProperty("content");
        wrongNote.addToOne(exercise, noteExerciseId, "exercise");
        book.addToMany(wrongNote, noteBookId, "wrongNoteList");

        // The output folder is created before generateAll writes into it.
        new File(args[0]).mkdirs();
        new DaoGenerator().generateAll(schema, args[0]);
    }
}
