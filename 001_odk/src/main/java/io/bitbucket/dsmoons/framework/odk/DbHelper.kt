package io.bitbucket.dsmoons.framework.odk

import io.bitbucket.dsmoons.framework.odk.ContentHelper.isPrimitiveOrWrapperOrString
import io.bitbucket.dsmoons.framework.odk.ContentHelper.eol
import io.bitbucket.dsmoons.framework.odk.ContentHelper.objectToString
import io.bitbucket.dsmoons.framework.odk.db.Entity

import java.io.PrintWriter
import java.sql.Connection
import java.sql.Driver
import java.sql.DriverManager
import java.sql.SQLException
import kotlin.jvm.JvmField
import kotlin.jvm.java
import kotlin.reflect.KClass

import org.springframework.jdbc.core.BeanPropertyRowMapper
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource
import org.springframework.jdbc.core.simple.JdbcClient
import org.springframework.jdbc.core.simple.SimpleJdbcCall
import org.springframework.jdbc.core.simple.SimpleJdbcInsert
import org.springframework.jdbc.datasource.AbstractDriverBasedDataSource
import org.springframework.jdbc.datasource.DriverManagerDataSource
import org.springframework.jdbc.datasource.SimpleDriverDataSource

/**
 * Хелпер для работы с БД, обертка вокруг spring-jdbc
 */
class DbHelper {

    /**
     * There is no initializer and no primary constructor. Every constructor below must assign this
     * before it ends, and a new constructor has to do the same.
     */
    private var dataSource: AbstractDriverBasedDataSource
    private var countOfEntitiesToLog: Int = 100
    private var connection: Connection? = null
    /**
     * The client is created on first use from dataSource and never replaced. It keeps the same
     * dataSource object, so setSchema and setCatalog called after the first query still reach it.
     */
    private var jdbcClient: JdbcClient? = null
        get() {
            if (field == null) {
                field = JdbcClient.create(dataSource)
            }
            return field
        }

    /**
     * These helpers are built by property initializers, which run before any constructor body,
     * while dataSource is not yet assigned. That works because each helper only stores `this` and
     * reads dataSource later, when one of its methods is called.
     */
    @JvmField
    val call: Call = Call(this)
    @JvmField
    val executeQuery: ExecuteQuery = ExecuteQuery(this)
    @JvmField
    val insert: Insert =  Insert(this)
    @JvmField
    val connections: Connections = Connections(this)

    constructor(url: String) {
        dataSource = DriverManagerDataSource(url)
        // DriverManager's log writer is static and JVM-wide. Creating any DbHelper in debug mode
        // sends logging from all DriverManager use to System.out and replaces any writer set
        // earlier.
        if (ContentHelper.isDebugMode) {
            DriverManager.setLogWriter(PrintWriter(System.out))
        }
    }

    constructor(url: String, username: String, password: String) {
        dataSource = DriverManagerDataSource(url, username, password)
        if (ContentHelper.isDebugMode) {
            DriverManager.setLogWriter(PrintWriter(System.out))
        }
    }

    constructor(dataSource: AbstractDriverBasedDataSource) {
        this.dataSource = dataSource
        if (ContentHelper.isDebugMode) {
            DriverManager.setLogWriter(PrintWriter(System.out))
        }
    }

    /**
     * A call with exactly two String arguments resolves to this deprecated constructor, with
     * driverClassName as the second argument. DbHelper(url) alone prefers the overload that needs
     * no default argument.
     */
    @Deprecated("Устарело")
    constructor(url: String, driverClassName: String, countOfEntitiesToLog: Int = 100) {
        dataSource = DriverManagerDataSource(url).apply { setDriverClassName(driverClassName) }
        this.countOfEntitiesToLog = countOfEntitiesToLog
        if (ContentHelper.isDebugMode) {
            DriverManager.setLogWriter(PrintWriter(System.out))
        }
    }

    /**
     * DbHelper(url) does not land here, because Kotlin prefers the single-argument constructor
     * that needs no default.
     */
    @Deprecated("Устарело")
    constructor(url: String, countOfEntitiesToLog: Int = 100) {
        dataSource = DriverManagerDataSource(url)
        this.countOfEntitiesToLog = countOfEntitiesToLog
        if (ContentHelper.isDebugMode) {
            DriverManager.setLogWriter(PrintWriter(System.out))
        }
    }

    @Deprecated("Устарело")
    constructor(url: String, driverClassName: String, username: String, password: String, countOfEntitiesToLog: Int = 100) {
        dataSource = DriverManagerDataSource(url, username, password).apply { setDriverClassName(driverClassName) }
        this.countOfEntitiesToLog = countOfEntitiesToLog
        if (ContentHelper.isDebugMode) {
            DriverManager.setLogWriter(PrintWriter(System.out))
        }
    }

    /**
     * A call with three Strings prefers the non-deprecated (url, username, password) constructor.
     * This one is chosen only when the count is passed.
     */
    @Deprecated("Устарело")
    constructor(url: String, username: String, password: String, countOfEntitiesToLog: Int = 100) {
        dataSource = DriverManagerDataSource(url, username, password)
        this.countOfEntitiesToLog = countOfEntitiesToLog
        if (ContentHelper.isDebugMode) {
            DriverManager.setLogWriter(PrintWriter(System.out))
        }
    }

    @Deprecated("Устарело")
    constructor(dataSource: AbstractDriverBasedDataSource, countOfEntitiesToLog: Int = 100) {
        this.dataSource = dataSource
        this.countOfEntitiesToLog = countOfEntitiesToLog
        if (ContentHelper.isDebugMode) {
            DriverManager.setLogWriter(PrintWriter(System.out))
        }
    }

    /**
     * The driver is applied only to DriverManagerDataSource and SimpleDriverDataSource. Any other
     * AbstractDriverBasedDataSource is left unchanged without an error.
     */
    fun <T: Driver> setDriverClass(driver: Class<T>): DbHelper {
        try {
            // Explicit casts are needed because dataSource is a mutable property, which Kotlin
            // does not smart-cast after an `is` check.
            when(dataSource) {
                is DriverManagerDataSource -> (dataSource as DriverManagerDataSource).setDriverClassName(driver.name)
                is SimpleDriverDataSource -> (dataSource as SimpleDriverDataSource).setDriverClass(driver)
            }
        }
        catch (exception: Exception) {
            // A failure to load or set the driver class goes to Assert.handleException together
            // with the driver class in the message.
            Assert.handleException(exception, "Невозможно загрузить драйвер $driver ")
        }
        return this
    }

    /**
     * The value is not checked. With 0, any non-empty result is reported as a single "..." entry.
     * With a negative value and a non-empty result, the size check fails and take throws
     * IllegalArgumentException while the report is being built.
     */
    fun setCountOfEntitiesForLogging(count: Int): DbHelper {
        this.countOfEntitiesToLog = count
        return this
    }

    /**
     * This is stored on the data source, so every later connection uses it. Call and Insert also
     * use it as the default schema name when none is passed.
     */
    fun setSchema(schema: String): DbHelper {
        dataSource.setSchema(schema)
        return this
    }

    /**
     * This is stored on the data source, so every later connection uses it. Call and Insert also
     * use it as the default catalog name when none is passed.
     */
    fun setCatalog(catalog: String): DbHelper {
        dataSource.setCatalog(catalog)
        return this
    }

    /**
     * Logging happens inside the try, so a failure while writing the report parameters also goes
     * through the needFail handling below.
     */
    private fun <T> getList(sql: String, params: Map<String, Any>?, id: String, message: String?, cls: Class<T>, needFail: Boolean): List<T> {
        try {
            logQuery(sql, params, id, message)
            // The getter assigns the field before returning it, so this `!!` never throws.
            val clientSql = jdbcClient!!.sql(sql)
            if (params != null) { // параметры запроса не обязательны
                clientSql.params(params)
            }
            // A primitive, wrapper or String class is mapped from a single column. Any other class
            // is filled by BeanPropertyRowMapper, which matches column names to bean properties.
            val mappedQuery = if (cls.isPrimitiveOrWrapperOrString()) {
                        clientSql.query(cls)
                    }
                    else {
                        val beanPropertyRowMapper = BeanPropertyRowMapper(cls)
                        // A SQL NULL read into a primitive property becomes that primitive's
                        // default value (0, false) instead of failing the row mapping.
                        beanPropertyRowMapper.setPrimitivesDefaultedForNullValue(true)
                        clientSql.query(beanPropertyRowMapper)
                    }
            return mappedQuery.list()
        }
        catch (exception: Exception) {
            // There is no return after this catch, so the function compiles only because
            // Assert.fail has type Nothing. Either branch ends the call with an exception. With
            // needFail false, the step is marked passed before the original exception is rethrown.
            if (needFail) {
                Assert.fail(id, exception, "Ошибка выполнения запроса в БД")
            }
            else {
                AllureHelper.stopStepAsPassed(id)
                throw exception
            }
        }
    }

    private fun logQuery(sql: String, params: Map<String, Any>?, stepId: String, message: String?) {
        AllureHelper.setParameterToStep("База данных", dataSource.url, stepId)
            .apply {
                // The login is added to the report only when it is neither null nor empty.
                if (dataSource.username.isNullOrEmpty().not()) {
                    setParameterToStep("Логин", dataSource.username, stepId)
                }
            }
        AllureHelper.setParameterToStep("Запрос", sql, stepId)
            .apply {
                if (params != null && params.isNotEmpty()) {
                    setParameterToStep("Параметры", params, stepId)
                }
            }

        StringBuilder()
            .append("Запрос в БД${if (message != null) ". $message" else ""}${eol}")
            .append("Ссылка: ${dataSource.url}${eol}")
            .append("Запрос: ${if (sql.length>100) eol + sql else sql}")
            .append(if (params != null && params.isNotEmpty()) eol + "Параметры: $params" else "")
            .apply {
                Logger.info(this.toString())
            }
        StringBuilder()
            .append("Логин: ${dataSource.username ?: "не указан" }${eol}")
            .append("Максимальное количество записей для вывода в лог: ${countOfEntitiesToLog} (задается в методе DbHelper.setCountOfEntitiesForLogging)")
            .apply {
                Logger.debug(this.toString())
            }
        }

    private fun addResultToReport(id: String, list: List<Any?>) {
        var resultAsText = ""
        var resultNumber = 0
        // This local extension closes over resultNumber and resultAsText, so every call numbers
        // the next row and appends it to the text logged once after the loop.
        fun Any?.getResultAsText() {
            resultNumber++
            val resString = this.objectToString()
            // A single row is reported as plain "Результат" without a number. Any other count
            // numbers the rows from 1, because resultNumber is incremented before use.
            AllureHelper.setParameterToStep(if (list.size == 1) "Результат" else "Результат $resultNumber", resString, id)
            resultAsText += eol + resString
        }

        if (list.isNotEmpty()) {
            // Only the first countOfEntitiesToLog rows reach the report and the log. With the
            // default of 100 and 250 rows, parameters "Результат 1".."Результат 100" are set,
            // "Результат 101" holds "...", and the log says 100 of 250.
            if (list.size <= countOfEntitiesToLog) {
                list.forEach { element -> element.getResultAsText() }
                Logger.info("Результат запроса (количество записей: ${list.size}):$resultAsText")
            }
            else {
                list.take(countOfEntitiesToLog).forEach { element -> element.getResultAsText() }
                // After the loop resultNumber equals countOfEntitiesToLog, so the "..." marker
                // always takes the next number.
                AllureHelper.setParameterToStep("Результат ${++resultNumber}", "...", id)
                Logger.info("Результат запроса (выведено записей: $countOfEntitiesToLog из ${list.size}):$resultAsText")
            }
        }
        else {
            // An empty result still gets a "Количество записей" parameter, here with "0". This is
            // why the callers set that parameter only for non-empty lists.
            AllureHelper.setParameterToStep("Количество записей", "0", id)
            Logger.info("Результат запроса:${eol}Пустой ответ")
        }
    }

    @Throws(SQLException::class)
    private fun getConnection(): Connection {
        // соединение открывается при первом вызове и закрывается методом closeConnection
        if (connection == null) connection = dataSource.connection
        return connection!!
    }

    @Throws(SQLException::class)
    private fun closeConnection() {
        // The field is cleared only after close returns. If close throws SQLException, the field
        // still holds the old connection, and getConnection will return that same object.
        if (connection != null) connection!!.close()
        connection = null
    }

    /**
     * Класс содержит методы для вызова функций и процедур
     */
    class Call(private val dbHelper: DbHelper) {
        /**
         * Метод вызова функции
         * @param schema - схема (не обязательно).
         * @param catalog - каталог (не обязательно).
         * @param function - имя функции (обязательно).
         * @param cls - класс или тип (в виде ::class.java) возвращаемого значения функции (обязательно).
         * @param args - аргументы функции в порядке их использования (не обязательно).
         * @param needFail - нужно ли выбрасывать исключение в случае ошибки (опционально, по умолчанию true).
         * @return значение, возвращаемое функцией. Если функция ничего не возвращает, то null.
         */
        @Deprecated("Устарело")
        @JvmOverloads
        fun <T> function(schema: String?,
                         catalog: String?,
                         function: String,
                         cls: Class<T>,
                         args: Map<String, *>? = null,
                         needFail: Boolean = true): T? {
            val stepId = AllureHelper.startStep("Вызов функции '$function' в БД")
            val result = try {
                // The report name is built from the arguments that were passed: schema "s",
                // catalog "c" and function "f" give "s.c.f". When catalog is null it gives "s.f".
                // The data source's own defaults are not shown.
                var logFuncName = if (catalog == null) function else "$catalog.${function}"
                logFuncName = if (schema == null) logFuncName else "$schema.${logFuncName}"
                AllureHelper.setParameterToStep("База данных", dbHelper.dataSource.url, stepId)
                    .setParameterToStep("Функция", logFuncName, stepId)
                Logger.info("Вызов функции '$logFuncName' в БД ${dbHelper.dataSource.url}")
                val result =
                    SimpleJdbcCall(dbHelper.dataSource).run {
                        // An explicit catalog or schema argument wins over the one set on the data
                        // source. The data source's value is used only when the argument is null.
                        if (catalog != null || dbHelper.dataSource.catalog != null) withCatalogName(catalog ?: dbHelper.dataSource.catalog)
                        if (schema != null || dbHelper.dataSource.schema != null) withSchemaName(schema ?: dbHelper.dataSource.schema)
                        // withReturnValue makes the function's return value the result, converted
                        // to cls.
                        withFunctionName(function).withReturnValue()
                    }.run {
                        // Arguments are passed as a map of parameter names to values. A null map
                        // calls the function without arguments.
                        if (args != null) executeFunction(cls, args)
                        else executeFunction(cls)
                    }
                Logger.info("Результат:${eol}${result}")
                AllureHelper.setParameterToStep("Результат", result, stepId)
                result
            } catch (exception: Exception) {
                // Assert.fail cannot return normally here. `result` can be typed T? only because
                // this branch has type Nothing, so both values of needFail leave the method by an
                // exception. With needFail false, the step is first marked passed and then the
                // original exception is rethrown unchanged. The caller then gets the driver or
                // Spring exception itself rather than an assertion error.
                if (needFail)  Assert.fail(stepId, exception)
                else {
                    AllureHelper.stopStepAsPassed(stepId)
                    throw exception
                }
            }
            AllureHelper.stopStepAsPassed(stepId)
            return result
        }

        /**
         * Метод вызова функции
         * @param catalog - каталог (не обязательно).
         * @param function - имя функции (обязательно).
         * @param cls - класс или тип (в виде ::class.java) возвращаемого значения функции (обязательно).
         * @param args - аргументы функции в порядке их использования (не обязательно).
         * @param needFail - нужно ли выбрасывать исключение в случае ошибки (опционально, по умолчанию true).
         * @return значение, возвращаемое функцией. Если функция ничего не возвращает, то null.
         */
        @Deprecated("Устарело")
        @JvmOverloads
        fun <T> function(catalog: String?,
                         function: String,
                         cls: Class<T>,
                         args: Map<String, *>? = null,
                         needFail: Boolean = true): T?
            = function(null, catalog, function, cls, args, needFail)

        /**
         * Метод вызова функции
         * @param f - имя функции (обязательно).
         * @param cls - класс или тип (в виде ::class.java) возвращаемого значения функции (обязательно).
         * @param args - аргументы функции в порядке их использования (не обязательно).
         * @param needFail - нужно ли выбрасывать исключение в случае ошибки (опционально, по умолчанию true).
         * @return значение, возвращаемое функцией. Если функция ничего не возвращает, то null.
         */
        @JvmOverloads
        fun <T> function(f: String, cls: Class<T>, args: Map<String, *>? = null, needFail: Boolean = true): T? {
            val id = AllureHelper.startStep("Вызов функции '$f' в БД")
            val result = try {
                AllureHelper.setParameterToStep("База данных", dbHelper.dataSource.url, id)
                    .setParameterToStep("Функция", f, id)
                Logger.info("Вызов функции '$f' в БД ${dbHelper.dataSource.url}")
                val result =
                    SimpleJdbcCall(dbHelper.dataSource).run {
                        // This overload takes catalog and schema only from the data source. A name
                        // already qualified in f is passed as is.
                        dbHelper.dataSource.catalog?.let { withCatalogName(it) }
                        dbHelper.dataSource.schema?.let { withSchemaName(it) }
                        withFunctionName(f).withReturnValue()
                    }.run {
                        if (args != null) executeFunction(cls, args)
                        else executeFunction(cls)
                    }
                // logResult returns its receiver, so the try expression yields the function's
                // value itself and not its string form.
                result.logResult(id)
            } catch (exception: Exception) {
                if (needFail) Assert.fail(id, exception)
                else {
                    AllureHelper.stopStepAsPassed(id)
                    throw exception
                }
            }
            AllureHelper.stopStepAsPassed(id)
            return result
        }

        /**
         * Метод вызова функции
         * @param f - имя функции (обязательно).
         * @param args - аргументы функции в порядке их использования (не обязательно).
         * @param needFail - нужно ли выбрасывать исключение в случае ошибки (опционально, по умолчанию true).
         * @return значение, возвращаемое функцией. Если функция ничего не возвращает, то null.
         */
        inline fun <reified T: Any> function(f: String, args: Map<String, *>? = null, needFail: Boolean = true): T?
            = function(f, T::class.java, args, needFail)

        /**
         * Метод вызова процедуры
         * @param schema - схема (не обязательно).
         * @param catalog - каталог (не обязательно).
         * @param procedure - имя процедуры (обязательно).
         * @param cls - класс или тип (в виде ::class.java) возвращаемого значения процедуры (обязательно).
         * @param args - аргументы процедуры в порядке их использования (не обязательно).
         * @param needFail - нужно ли выбрасывать исключение в случае ошибки (опционально, по умолчанию true).
         * @return значение, возвращаемое процедурой. Если процедура ничего не возвращает, то null.
         */
        @Deprecated("Устарело")
        @JvmOverloads
        fun <T> procedure(schema: String?,
                          catalog: String?,
                          procedure: String,
                          cls: Class<T>,
                          args: Map<String, *>? = null,
                          needFail: Boolean = true): T? {
            val stepId = AllureHelper.startStep("Вызов процедуры '$procedure' в БД")
            val result = try {
                var logProcName = if (catalog == null) procedure else "$catalog.${procedure}"
                logProcName = if (schema == null) logProcName else "$schema.${logProcName}"
                AllureHelper.setParameterToStep("База данных", dbHelper.dataSource.url, stepId)
                    .setParameterToStep("Процедура", logProcName, stepId)
                Logger.info("Вызов процедуры '$logProcName' в БД ${dbHelper.dataSource.url}")
                val result =
                    SimpleJdbcCall(dbHelper.dataSource).run {
                        // An explicit catalog or schema argument wins over the one set on the data
                        // source.
                        if (catalog != null || dbHelper.dataSource.catalog != null) withCatalogName(catalog ?: dbHelper.dataSource.catalog)
                        if (schema != null || dbHelper.dataSource.schema != null) withSchemaName(schema ?: dbHelper.dataSource.schema)
                        withProcedureName(procedure).withReturnValue()
                    }.run {
                        // executeObject returns the first out parameter converted to cls, and
                        // later out parameters are ignored. The result is null when the procedure
                        // produces none.
                        if (args != null) executeObject(cls, args)
                        else executeObject(cls)
                    }
                Logger.info("Результат:${eol}${result}")
                AllureHelper.setParameterToStep("Результат", result, stepId)
                result
            } catch (exception: Exception) {
                if (needFail) Assert.fail(stepId, exception)
                else {
                    AllureHelper.stopStepAsPassed(stepId)
                    throw exception
                }
            }
            AllureHelper.stopStepAsPassed(stepId)
            return result
        }

        /**
         * Метод вызова процедуры
         * @param catalog - каталог (не обязательно).
         * @param procedure - имя процедуры (обязательно).
         * @param cls - класс или тип (в виде ::class.java) возвращаемого значения процедуры (обязательно).
         * @param args - аргументы процедуры в порядке их использования (не обязательно).
         * @param needFail - нужно ли выбрасывать исключение в случае ошибки (опционально, по умолчанию true).
         * @return значение, возвращаемое процедурой. Если процедура ничего не возвращает, то null.
         */
        @Deprecated("Устарело")
        @JvmOverloads
        fun <T> procedure(catalog: String?,
                          procedure: String,
                          cls: Class<T>,
                          args: Map<String, *>? = null,
                          needFail: Boolean = true): T?
            = procedure(null, catalog, procedure, cls, args, needFail)

        /**
         * Метод вызова процедуры
         * @param p - имя процедуры (обязательно).
         * @param cls - класс или тип (в виде ::class.java) возвращаемого значения процедуры (обязательно).
         * @param args - аргументы процедуры в порядке их использования (не обязательно).
         * @param needFail - нужно ли выбрасывать исключение в случае ошибки (опционально, по умолчанию true).
         * @return значение, возвращаемое процедурой. Если процедура ничего не возвращает, то null.
         */
        @JvmOverloads
        fun <T> procedure(p: String, cls: Class<T>, args: Map<String, *>? = null, needFail: Boolean = true): T? {
            val id = AllureHelper.startStep("Вызов процедуры '$p' в БД")
            val result = try {
                AllureHelper.setParameterToStep("База данных", dbHelper.dataSource.url, id)
                    .setParameterToStep("Процедура", p, id)
                Logger.info("Вызов процедуры '$p' в БД ${dbHelper.dataSource.url}")
                val result =
                    SimpleJdbcCall(dbHelper.dataSource).run {
                        // This overload takes catalog and schema only from the data source.
                        dbHelper.dataSource.catalog?.let { withCatalogName(it) }
                        dbHelper.dataSource.schema?.let { withSchemaName(it) }
                        withProcedureName(p).withReturnValue()
                    }.run {
                        if (args != null) executeObject(cls, args)
                        else executeObject(cls)
                    }
                result.logResult(id)
            } catch (exception: Exception) {
                if (needFail) Assert.fail(id, exception)
                else {
                    AllureHelper.stopStepAsPassed(id)
                    throw exception
                }
            }
            AllureHelper.stopStepAsPassed(id)
            return result
        }

        /**
         * Метод вызова процедуры
         * @param p - имя процедуры (обязательно).
         * @param args - аргументы процедуры в порядке их использования (не обязательно).
         * @param needFail - нужно ли выбрасывать исключение в случае ошибки (опционально, по умолчанию true).
         * @return значение, возвращаемое процедурой. Если процедура ничего не возвращает, то null.
         */
        inline fun <reified T: Any> procedure(p: String, args: Map<String, *>? = null, needFail: Boolean = true): T?
            = procedure(p, T::class.java, args, needFail)

        /**
         * The value is logged and reported through ContentHelper.objectToString. The deprecated
         * overloads put the raw value into the string and the report.
         */
        private fun <T> T.logResult(id: String): T {
            this.objectToString().also {
                Logger.info("Результат:${eol}${it}")
                AllureHelper.setParameterToStep("Результат", it, id)
            }
            return this
        }
    }

    /**
     * Класс содержит методы для выполнения SQL-запросов
     */
    class ExecuteQuery(private val dbHelper: DbHelper) {
        /**
         *  Метод выполняет SQL-запрос и возвращает список объектов, полученных в результате запроса.
         *  @return - всегда список (объектов), напрмиер,  `List<TypeInPrimaryColumn>` или `List<TypeInFirstColumn>`.
         *  Список может быть пустым.
         *  Перечень полученных значений будет добавлен в отчет Allure.
         *  @param sql - SQL-запрос.
         *  @param cls - класс или тип, в виде `::class.java`, запрашиваемых значений.
         *  @param message - сообщение, которое будет выведено в allure (опционально).
         *  @param needFail - нужно ли выбрасывать исключение в случае ошибки (опционально, по умолчанию true).
         *  @throws RuntimeException с исходным сообщением с ошибкой и/или AssertionError
         */
        @JvmOverloads
        fun <T> forList(sql: String,
                        cls: Class<T>,
                        message: String? = null,
                        needFail: Boolean = true
        ): List<T> = forList(sql, null, cls, message, needFail)

        /**
         *  Метод выполняет SQL-запрос и возвращает список объектов, полученных в результате запроса.
         *  @return - всегда список (объектов), напрмиер,  `List<TypeInPrimaryColumn>` или `List<TypeInFirstColumn>`.
         *  Список может быть пустым.
         *  Перечень полученных значений будет добавлен в отчет Allure.
         *  @param sql - SQL-запрос.
         *  @param params - параметры запроса (опционально).
         *  @param cls - класс или тип, в виде `::class.java`, запрашиваемых значений.
         *  @param message - сообщение, которое будет выведено в allure (опционально).
         *  @param needFail - нужно ли выбрасывать исключение в случае ошибки (опционально, по умолчанию true).
         *  @throws RuntimeException с исходным сообщением с ошибкой и/или AssertionError
         */
        @JvmOverloads
        fun <T> forList(sql: String,
                                    params: Map<String, Any>?,
                                    cls: Class<T>,
                                    message: String? = null,
                                    needFail: Boolean = true
        ): List<T> {

            // The step title gets ". message" appended only when a message is given. The same
            // title is used in the log by logQuery.
            val id = AllureHelper.startStep("Запрос в БД" + if (message == null) "" else ". $message")

            val list = dbHelper.getList(sql, params, id, message, cls, needFail)

            // The empty case is left to addResultToReport, which records a count of "0" itself.
            if (list.isNotEmpty()) {
                AllureHelper.setParameterToStep("Количество записей", list.size, id)
            }

            dbHelper.addResultToReport(id, list)
            AllureHelper.stopStepAsPassed(id)
            return list
        }

        /**
         *  Метод выполняет SQL-запрос и возвращает список объектов, полученных в результате запроса.
         *  @return - всегда список (объектов), напрмиер,  `List<TypeInPrimaryColumn>` или `List<TypeInFirstColumn>`.
         *  Список может быть пустым.
         *  Перечень полученных значений будет добавлен в отчет Allure.
         *  @param sql - SQL-запрос.
         *  @param params - параметры запроса.
         *  @param cls - класс или тип, в виде `::class`, запрашиваемых значений.
         *  @param message - сообщение, которое будет выведено в allure (опционально).
         *  @param needFail - нужно ли выбрасывать исключение в случае ошибки (опционально, по умолчанию true).
         *  @throws RuntimeException с исходным сообщением с ошибкой и/или AssertionError
         */
        @Deprecated("Устарело")
        fun forList(sql: String,
                                    params: Map<String, Any>?,
                                    cls: KClass<out Any>,
                                    message: String? = null,
                                    needFail: Boolean = true
        ): List<out Any> {
            return forList(sql, params, cls.java, message, needFail)
        }

        /**
         *  Метод выполняет SQL-запрос и возвращает список объектов, полученных в результате запроса.
         *  @return - всегда список (объектов), напрмиер,  `List<TypeInPrimaryColumn>` или `List<TypeInFirstColumn>`.
         *  Список может быть пустым.
         *  Перечень полученных значений будет добавлен в отчет Allure.
         *  @param sql - SQL-запрос.
         *  @param cls - класс или тип, в виде `::class`, запрашиваемых значений.
         *  @param message - сообщение, которое будет выведено в allure (опционально).
         *  @param needFail - нужно ли выбрасывать исключение в случае ошибки (опционально, по умолчанию true).
         *  @throws RuntimeException с исходным сообщением с ошибкой и/или AssertionError
         */
        @Deprecated("Устарело")
        fun forList(sql: String,
                    cls: KClass<out Any>,
                    message: String? = null,
                    needFail: Boolean = true
        ): List<out Any> = forList(sql, cls.java, message, needFail)

        /**
         *  Метод выполняет SQL-запрос и возвращает список объектов, полученных в результате запроса.
         *  @return - всегда список (объектов), напрмиер,  `List<TypeInPrimaryColumn>` или `List<TypeInFirstColumn>`.
         *  Список может быть пустым.
         *  Перечень полученных значений будет добавлен в отчет Allure.
         *  @param sql - SQL-запрос.
         *  @param message - сообщение, которое будет выведено в allure (опционально).
         *  @param needFail - нужно ли выбрасывать исключение в случае ошибки (опционально, по умолчанию true).
         *  @throws RuntimeException с исходным сообщением с ошибкой и/или AssertionError
         */
        inline fun <reified T: Any> forList(sql: String,
                                            message: String? = null,
                                            needFail: Boolean = true
        ): List<T> = forList(sql, T::class.java, message, needFail)

        /**
         *  Метод выполняет SQL-запрос и возвращает список объектов, полученных в результате запроса.
         *  @return - всегда список (объектов), напрмиер,  `List<TypeInPrimaryColumn>` или `List<TypeInFirstColumn>`.
         *  Список может быть пустым.
         *  Перечень полученных значений будет добавлен в отчет Allure.
         *  @param sql - SQL-запрос.
         *  @param params - параметры запроса (опционально).
         *  @param message - сообщение, которое будет выведено в allure (опционально).
         *  @param needFail - нужно ли выбрасывать исключение в случае ошибки (опционально, по умолчанию true).
         *  @throws RuntimeException с исходным сообщением с ошибкой и/или AssertionError
         */
        inline fun <reified T: Any> forList(sql: String,
                                            params: Map<String, Any>?,
                                            message: String? = null,
                                            needFail: Boolean = true
        ): List<T> = forList(sql, params, T::class.java, message, needFail)

        /**
         *  Метод выполняет SQL-запрос и возвращает первый объект, полученный в результате запроса.
         *  @return - объект, напрмиер,  `TypeInPrimaryColumn` или `TypeInFirstColumn`.
         *  Может вернуть null. Если получено несколько записей, то будет возвращена первая из них.
         *  Перечень полученных значений будет добавлен в отчет Allure.
         *  @param sql - SQL-запрос.
         *  @param cls - класс или тип, в виде `::class.java`, запрашиваемых значений.
         *  @param message - сообщение, которое будет выведено в allure (опционально).
         *  @param needFail - нужно ли выбрасывать исключение в случае ошибки (опционально, по умолчанию true).
         *  @throws RuntimeException с исходным сообщением с ошибкой и/или AssertionError
         */
        @JvmOverloads
        fun <T> forListAndGetFirst(sql: String,
                                   cls: Class<T>,
                                   message: String? = null,
                                   needFail: Boolean = true
        ) : T? = forListAndGetFirst(sql, null, cls, message, needFail)

        /**
         *  Метод выполняет SQL-запрос и возвращает первый объект, полученный в результате запроса.
         *  @return - объект, напрмиер,  `TypeInPrimaryColumn` или `TypeInFirstColumn`.
         *  Может вернуть null. Если получено несколько записей, то будет возвращена первая из них.
         *  Перечень полученных значений будет добавлен в отчет Allure.
         *  @param sql - SQL-запрос.
         *  @param params - параметры запроса (опционально).
         *  @param cls - класс или тип, в виде `::class.java`, запрашиваемых значений.
         *  @param message - сообщение, которое будет выведено в allure (опционально).
         *  @param needFail - нужно ли выбрасывать исключение в случае ошибки (опционально, по умолчанию true).
         *  @throws RuntimeException с исходным сообщением с ошибкой и/или AssertionError
         */
        @JvmOverloads
        fun <T> forListAndGetFirst(sql: String,
                                   params: Map<String, Any>?,
                                   cls: Class<T>,
                                   message: String? = null,
                                   needFail: Boolean = true
        ): T? {

            val id = AllureHelper.startStep("Запрос в БД" + if (message == null) "" else ". $message")

            // The SQL is run unchanged, so every matching row is fetched and mapped. Only the
            // first row is kept, reported and returned.
            val rawList = dbHelper.getList(sql, params, id, message, cls, needFail)
            val list = if (rawList.isEmpty()) rawList else rawList.take(1)
            dbHelper.addResultToReport(id, list)
            AllureHelper.stopStepAsPassed(id)
            // Null is returned when the query gives no rows.
            return if(list.isEmpty()) null else list[0]
        }

        /**
         *  Метод выполняет SQL-запрос и возвращает первый объект, полученный в результате запроса.
         *  @return - объект, напрмиер,  `TypeInPrimaryColumn` или `TypeInFirstColumn`.
         *  Может вернуть null. Если получено несколько записей, то будет возвращена первая из них.
         *  Перечень полученных значений будет добавлен в отчет Allure.
         *  @param sql - SQL-запрос.
         *  @param params - параметры запроса.
         *  @param cls - класс или тип, в виде `::class`, запрашиваемых значений.
         *  @param message - сообщение, которое будет выведено в allure (опционально).
         *  @param needFail - нужно ли выбрасывать исключение в случае ошибки (опционально, по умолчанию true).
         *  @throws RuntimeException с исходным сообщением с ошибкой и/или AssertionError
         */
        @Deprecated("Устарело")
        fun forListAndGetFirst(sql: String,
                               params: Map<String, Any>?,
                               cls: KClass<out Any>,
                               message: String? = null,
                               needFail: Boolean = true
        ): Any? {
            return forListAndGetFirst(sql, params, cls.java, message, needFail)
        }

        /**
         *  Метод выполняет SQL-запрос и возвращает первый объект, полученный в результате запроса.
         *  @return - объект, напрмиер,  `TypeInPrimaryColumn` или `TypeInFirstColumn`.
         *  Может вернуть null. Если получено несколько записей, то будет возвращена первая из них.
         *  Перечень полученных значений будет добавлен в отчет Allure.
         *  @param sql - SQL-запрос.
         *  @param cls - класс или тип, в виде `::class`, запрашиваемых значений.
         *  @param message - сообщение, которое будет выведено в allure (опционально).
         *  @param needFail - нужно ли выбрасывать исключение в случае ошибки (опционально, по умолчанию true).
         *  @throws RuntimeException с исходным сообщением с ошибкой и/или AssertionError
         */
        @Deprecated("Устарело")
        fun forListAndGetFirst(sql: String,
                               cls: KClass<out Any>,
                               message: String? = null,
                               needFail: Boolean = true
        ): Any? {
            return forListAndGetFirst(sql, null, cls.java, message, needFail)
        }

        /**
         *  Метод выполняет SQL-запрос и возвращает первый объект, полученный в результате запроса.
         *  @return - объект, напрмиер,  `TypeInPrimaryColumn` или `TypeInFirstColumn`.
         *  Может вернуть null. Если получено несколько записей, то будет возвращена первая из них.
         *  Перечень полученных значений будет добавлен в отчет Allure.
         *  @param sql - SQL-запрос.
         *  @param message - сообщение, которое будет выведено в allure (опционально).
         *  @param needFail - нужно ли выбрасывать исключение в случае ошибки (опционально, по умолчанию true).
         *  @throws RuntimeException с исходным сообщением с ошибкой и/или AssertionError
         */
        inline fun <reified T: Any> forListAndGetFirst(sql: String,
                                                       message: String? = null,
                                                       needFail: Boolean = true): T?
            = forListAndGetFirst(sql, T::class.java, message, needFail)

        /**
         *  Метод выполняет SQL-запрос и возвращает первый объект, полученный в результате запроса.
         *  @return - объект, напрмиер,  `TypeInPrimaryColumn` или `TypeInFirstColumn`.
         *  Может вернуть null. Если получено несколько записей, то будет возвращена первая из них.
         *  Перечень полученных значений будет добавлен в отчет Allure.
         *  @param sql - SQL-запрос.
         *  @param params - параметры запроса (опционально).
         *  @param message - сообщение, которое будет выведено в allure (опционально).
         *  @param needFail - нужно ли выбрасывать исключение в случае ошибки (опционально, по умолчанию true).
         *  @throws RuntimeException с исходным сообщением с ошибкой и/или AssertionError
         */
        inline fun <reified T: Any> forListAndGetFirst(sql: String,
                                                       params: Map<String, Any>?,
                                                       message: String? = null,
                                                       needFail: Boolean = true): T?
            = forListAndGetFirst(sql, params, T::class.java, message, needFail)

        /**
         * Метод выполняет SQL-запрос без параметров и возвращает список словей.
         * @param sql - SQL-запрос.
         * @param message - сообщение, которое будет выведено в allure (опционально).
         * @param needFail - нужно ли выбрасывать исключение в случае ошибки (опционально, по умолчанию true).
         */
        @Deprecated("Устарело. Метод переименован в forListOfEntities")
        @JvmOverloads
        fun forListOfRowMaps(sql: String,
                             message: String? = null,
                             needFail: Boolean = true
        ): MutableList<MutableMap<String, Any>> = forListOfRowMaps(sql, null, message, needFail)

        /**
         * Метод выполняет SQL-запрос и возвращает список словей.
         * @return - `MutableList<MutableMap<String, Any>>`. Элементы списка - словари, где ключом является значение названия колонки,
         * взятое из БД, а значением - содержимое ячейки. Список может оказаться пустым.
         * Перечень полученных значений будет добавлен в отчет Allure.
         * @param sql - SQL-запрос.
         * @param params - параметры запроса (опционально).
         * @param message - сообщение, которое будет выведено в allure (опционально).
         * @param needFail - нужно ли выбрасывать исключение в случае ошибки (опционально, по умолчанию true).
         * @throws RuntimeException с исходным сообщением с ошибкой и/или AssertionError
         */
        @Deprecated("Устарело. Метод переименован в forListOfEntities")
        @JvmOverloads
        fun forListOfRowMaps(sql: String,
                             params: Map<String, Any>?,
                             message: String? = null,
                             needFail: Boolean = true
        ): MutableList<MutableMap<String, Any>> {

            val id = AllureHelper.startStep("Запрос в БД" + if (message == null) "" else ". $message")

            val list =
                try {
                    dbHelper.logQuery(sql, params, id, message)
                    // Both branches yield the statement spec. Each row comes back as a map of
                    // column label to cell value. The cast to the mutable types is unchecked, and
                    // the caller receives the list Spring returned.
                    dbHelper.jdbcClient!!.sql(sql).run {
                        if (params != null) { // параметры запроса не обязательны
                            params(params)
                        }
                        else this
                    }.query()
                        .listOfRows() as MutableList<MutableMap<String, Any>>
                } catch (exception: Exception) {
                    if (needFail) Assert.fail(id, exception, "Ошибка выполнения запроса в БД")
                    else {
                        AllureHelper.stopStepAsPassed(id)
                        throw exception
                    }
                }

            if (list.isNotEmpty()) {
                AllureHelper.setParameterToStep("Количество записей", list.size, id)
            }

            dbHelper.addResultToReport(id, list)
            AllureHelper.stopStepAsPassed(id)
            return list
        }

        /**
         * Метод выполняет SQL-запрос без параметров и возвращает список сущностей.
         * @param sql - SQL-запрос.
         * @param message - сообщение, которое будет выведено в allure (опционально).
         * @param needFail - нужно ли выбрасывать исключение в случае ошибки (опционально, по умолчанию true).
         */
        @JvmOverloads
        fun forListOfEntities(sql: String,
                              message: String? = null,
                              needFail: Boolean = true
        ): MutableList<Entity> = forListOfEntities(sql, null, message, needFail)

        /**
         * Метод выполняет SQL-запрос и возвращает список сущностей.
         * @return - `MutableList<Entity>`. Каждый элемент построен из строки результата, где ключом является название колонки,
         * взятое из БД, а значением - содержимое ячейки. Список может оказаться пустым.
         * Перечень полученных значений будет добавлен в отчет Allure.
         * @param sql - SQL-запрос.
         * @param params - параметры запроса (опционально).
         * @param message - сообщение, которое будет выведено в allure (опционально).
         * @param needFail - нужно ли выбрасывать исключение в случае ошибки (опционально, по умолчанию true).
         * @throws RuntimeException с исходным сообщением с ошибкой и/или AssertionError
         */
        @JvmOverloads
        fun forListOfEntities(sql: String,
                              params: Map<String, Any>?,
                              message: String? = null,
                              needFail: Boolean = true
        ): MutableList<Entity> {

            val id = AllureHelper.startStep("Запрос в БД" + if (message == null) "" else ". $message")

            val list =
                try {
                    dbHelper.logQuery(sql, params, id, message)
                    // Each row map is wrapped in its own Entity, in the order of the result set.
                    dbHelper.jdbcClient!!.sql(sql).run {
                        if (params != null) { // параметры запроса не обязательны
                            params(params)
                        }
                        else this
                    }.query()
                        .listOfRows()
                        .map { Entity(it) }
                } catch (exception: Exception) {
                    if (needFail) Assert.fail(id, exception, "Ошибка выполнения запроса в БД")
                    else {
                        AllureHelper.stopStepAsPassed(id)
                        throw exception
                    }
                }

            if (list.isNotEmpty()) {
                AllureHelper.setParameterToStep("Количество записей", list.size, id)
            }

            dbHelper.addResultToReport(id, list)
            AllureHelper.stopStepAsPassed(id)
            // The caller gets a new mutable list, separate from the one that was reported.
            return list.toMutableList()
        }

        /**
         * Метод выполняет SQL-запрос без параметров и без ответа (update, insert, exec)
         * @return - количество обработанных строк.
         * @param sql - SQL-запрос.
         * @param message - сообщение, которое будет выведено в allure (опционально).
         * @param needFail - нужно ли выбрасывать исключение в случае ошибки (опционально, по умолчанию true).
         */
        @JvmOverloads
        fun withoutResponse(sql: String,
                            message: String? = null,
                            needFail: Boolean = true
        ): Int = withoutResponse(sql, null, message, needFail)

        /**
         * Метод выполняет SQL-запрос без ответа (update, insert, exec)
         * @return - количество обработанных строк.
         * @param sql - SQL-запрос.
         * @param params - параметры запроса (опционально).
         * @param message - сообщение, которое будет выведено в allure (опционально).
         * @param needFail - нужно ли выбрасывать исключение в случае ошибки (опционально, по умолчанию true).
         * @throws RuntimeException с исходным сообщением с ошибкой и/или AssertionError
         */
        @JvmOverloads
        fun withoutResponse(sql: String,
                            params: Map<String, Any>?,
                            message: String? = null,
                            needFail: Boolean = true
        ): Int {

            val id = AllureHelper.startStep("Запрос в БД" + if (message == null) "" else ". $message")
            val update = try {
                dbHelper.logQuery(sql, params, id, message)
                // update returns the number of rows the driver reports as affected. It is logged
                // and reported before the step is closed.
                dbHelper.jdbcClient!!.sql(sql).run {
                    if (params != null) { // параметры запроса не обязательны
                        params(params)
                    }
                    else this
                }.update().also{
                    val logMessage = "Затронуто строк"
                    Logger.info("$logMessage: $it")
                    AllureHelper.setParameterToStep(logMessage, it, id)
                }
            } catch (exception: Exception) {
                if (needFail) Assert.fail(id, exception, "Ошибка выполнения запроса в БД")
                else {
                    AllureHelper.stopStepAsPassed(id)
                    throw exception
                }
            }
            AllureHelper.stopStepAsPassed(id)
            return update
        }
    }

    /**
     * Класс содержит методы для вставки данных в БД
     */
    class Insert(private val dbHelper: DbHelper) {
        /**
         * Метод вставки одного объекта в БД
         * @param catalog - каталог (не обязательно).
         * @param schema - схема (не обязательно).
         * @param table - имя таблицы (обязательно).
         * @param entity - объект (обязательно).
         * @param message - сообщение, которое будет выведено в allure (опционально).
         * @param needFail - нужно ли выбрасывать исключение в случае ошибки (опционально, по умолчанию true).
         * @return количество обработанных строк.
         */
        @Deprecated("Устарело")
        @JvmOverloads
        fun <T> entity(catalog: String?,
                       schema: String?,
                       table: String,
                       entity: T,
                       message: String? = null,
                       needFail: Boolean = true
        ): Int {

            // The step title gets ". message" only when a message is given, matching the log line
            // below.
            val id = AllureHelper.startStep("Запрос в БД (вставка объекта)" + if (message != null) ". $message" else "")
            val result = try {
                AllureHelper.setParameterToStep("База данных", dbHelper.dataSource.url, id)
                // Catalog and schema appear in the report only when passed explicitly. Defaults
                // taken from the data source are not shown.
                if (catalog != null) AllureHelper.setParameterToStep("Каталог", catalog, id)
                if (schema != null) AllureHelper.setParameterToStep("Схема", schema, id)
                AllureHelper.setParameterToStep("Таблица", table, id)
                    .setParameterToStep("Объект", entity.objectToString(), id)

                Logger.info("Запрос в БД (вставка объекта)${if (message != null) ". $message" else ""}" +
                        "$eol" +
                        "Ссылка: ${dbHelper.dataSource.url}" +
                        "$eol" +
                        (if (catalog != null) "Каталог: $catalog$eol" else "") +
                        (if (schema != null) "Схема: $schema$eol" else "") +
                        "Таблица: $table" +
                        eol +
                        "объект: ${entity.objectToString()}")

                // SimpleJdbcInsert reads the table's column list from database metadata. Each
                // column value is taken from the entity's bean property of the matching name.
                SimpleJdbcInsert(dbHelper.dataSource)
                    .withTableName(table)
                    .run {
                        // An explicit catalog or schema argument wins over the one set on the data
                        // source.
                        if (catalog != null || dbHelper.dataSource.catalog != null) withCatalogName(catalog ?: dbHelper.dataSource.catalog)
                        if (schema != null || dbHelper.dataSource.schema != null) withSchemaName(schema ?: dbHelper.dataSource.schema)
                        // T may be nullable here. A null entity fails at this cast inside the try,
                        // so it goes through the needFail handling like any other error.
                        execute(BeanPropertySqlParameterSource(entity as Any)).also{
                            val logMessage = "Затронуто строк"
                            Logger.info("$logMessage: $it")
                            AllureHelper.setParameterToStep(logMessage, it, id)
                        }
                    }
            } catch (exception: Exception) {
                if (needFail) Assert.fail(id, exception)
                else {
                    AllureHelper.stopStepAsPassed(id)
                    throw exception
                }
            }
            AllureHelper.stopStepAsPassed(id)
            return result

        }

        /**
         * Метод вставки одного объекта в БД
         * @param schema - схема (обязательно).
         * @param table - имя таблицы (обязательно).
         * @param entity - объект (обязательно).
         * @param message - сообщение, которое будет выведено в allure (опционально).
         * @param needFail - нужно ли выбрасывать исключение в случае ошибки (опционально, по умолчанию true).
         * @return количество обработанных строк.
         */
        @Deprecated("Устарело")
        @JvmOverloads
        fun <T> entity(schema: String,
                       table: String,
                       entity: T,
                       message: String? = null,
                       needFail: Boolean = true
        ): Int = entity(null, schema, table, entity, message, needFail)

        /**
         * Метод вставки одного объекта в БД
         * @param table - имя таблицы (обязательно).
         * @param entity - объект (обязательно).
         * @param message - сообщение, которое будет выведено в allure (опционально).
         * @param needFail - нужно ли выбрасывать исключение в случае ошибки (опционально, по умолчанию true).
         * @return количество обработанных строк.
         */
        @JvmOverloads
        fun <T: Any> entity(table: String,
                            entity: T,
                            message: String? = null,
                            needFail: Boolean = true
        ): Int {

            val id = AllureHelper.startStep("Запрос в БД (вставка объекта)" + if (message != null) ". $message" else "")
            val result = try {
                AllureHelper.setParameterToStep("База данных", dbHelper.dataSource.url, id)
                    .setParameterToStep("Таблица", table, id)
                    .setParameterToStep("Объект", entity.objectToString(), id)
                Logger.info("Запрос в БД (вставка объекта)${if (message != null) ". $message" else ""}" +
                        "$eol" +
                        "Ссылка: ${dbHelper.dataSource.url}" +
                        "$eol" +
                        "Таблица: $table" +
                        eol +
                        "объект: ${entity.objectToString()}")

                SimpleJdbcInsert(dbHelper.dataSource)
                    .withTableName(table)
                    .run {
                        // This overload takes catalog and schema only from the data source.
                        if(dbHelper.dataSource.catalog != null) withCatalogName(dbHelper.dataSource.catalog)
                        if(dbHelper.dataSource.schema != null) withSchemaName(dbHelper.dataSource.schema)
                        execute(BeanPropertySqlParameterSource(entity)).also{
                            val logMessage = "Затронуто строк"
                            Logger.info("$logMessage: $it")
                            AllureHelper.setParameterToStep(logMessage, it, id)
                        }
                    }
            } catch (exception: Exception) {
                if (needFail) Assert.fail(id, exception)
                else {
                    AllureHelper.stopStepAsPassed(id)
                    throw exception
                }
            }
            AllureHelper.stopStepAsPassed(id)
            return result

        }

        /**
         * Метод вставки объектов в БД
         * @param catalog - каталог (не обязательно).
         * @param schema - схема (не обязательно).
         * @param table - имя таблицы (обязательно).
         * @param entities - коллекция объектов (обязательно).
         * @param message - сообщение, которое будет выведено в allure (опционально).
         * @param needFail - нужно ли выбрасывать исключение в случае ошибки (опционально, по умолчанию true).
         * @return количество обработанных строк.
         */
        @Deprecated("Устарело")
        @JvmOverloads
        fun <T> entities(catalog: String?,
                         schema: String?,
                         table: String,
                         entities: Collection<T>,
                         message: String? = null,
                         needFail: Boolean = true
        ): Int {

            val id = AllureHelper.startStep("Запрос в БД (вставка объектов)" + if (message != null) ". $message" else "")
            val result = try {
                AllureHelper.setParameterToStep("База данных", dbHelper.dataSource.url, id)
                if (catalog != null) AllureHelper.setParameterToStep("Каталог", catalog, id)
                if (schema != null) AllureHelper.setParameterToStep("Схема", schema, id)
                AllureHelper.setParameterToStep("Таблица", table, id)
                // Report parameters are numbered from "Объект 1" in the collection's iteration
                // order. This is the same order used for the batch below.
                var objectNumber = 1
                var objectsString = ""
                entities.forEach {
                    it.objectToString()
                        .apply {
                            AllureHelper.setParameterToStep("Объект $objectNumber", this, id)
                            objectNumber++
                            objectsString += "объект: $this$eol"
                        }
                }

                // trim drops the trailing line break left by the last entity's line.
                Logger.info("Запрос в БД (вставка объектов)${if (message != null) ". $message" else ""}" +
                        "$eol" +
                        "Ссылка: ${dbHelper.dataSource.url}" +
                        "$eol" +
                        (if (catalog != null) "Каталог: $catalog$eol" else "") +
                        (if (schema != null) "Схема: $schema$eol" else "") +
                        "Таблица: $table" +
                        eol +
                        objectsString.trim())

                // There is one parameter source per entity. A null element fails at the cast
                // inside the try.
                val parameterSources = entities
                    .map { BeanPropertySqlParameterSource(it as Any) }
                    .toTypedArray()
                SimpleJdbcInsert(dbHelper.dataSource)
                    .withTableName(table)
                    .run {
                        if (catalog != null || dbHelper.dataSource.catalog != null) withCatalogName(catalog ?: dbHelper.dataSource.catalog)
                        if (schema != null || dbHelper.dataSource.schema != null) withSchemaName(schema ?: dbHelper.dataSource.schema)
                        // executeBatch returns one count per entity and they are summed. JDBC
                        // allows a driver to report -2 (SUCCESS_NO_INFO) for a row, so 3 such rows
                        // sum to -6.
                        executeBatch(*parameterSources).sum().also{
                            val logMessage = "Затронуто строк"
                            Logger.info("$logMessage: $it")
                            AllureHelper.setParameterToStep(logMessage, it, id)
                        }
                    }
            } catch (exception: Exception) {
                if (needFail) Assert.fail(id, exception)
                else {
                    AllureHelper.stopStepAsPassed(id)
                    throw exception
                }
            }
            AllureHelper.stopStepAsPassed(id)
            return result

        }

        /**
         * Метод вставки объектов в БД
         * @param schema - схема (не обязательно).
         * @param table - имя таблицы (обязательно).
         * @param entities - коллекция объектов (обязательно).
         * @param message - сообщение, которое будет выведено в allure (опционально).
         * @param needFail - нужно ли выбрасывать исключение в случае ошибки (опционально, по умолчанию true).
         * @return количество обработанных строк.
         */
        @Deprecated("Устарело")
        @JvmOverloads
        fun <T> entities(schema: String?,
                         table: String,
                         entities: Collection<T>,
                         message: String? = null,
                         needFail: Boolean = true
        ): Int = entities(null, schema, table, entities, message, needFail)

        /**
         * Метод вставки объектов в БД
         * @param table - имя таблицы (обязательно).
         * @param entities - коллекция объектов (обязательно).
         * @param message - сообщение, которое будет выведено в allure (опционально).
         * @param needFail - нужно ли выбрасывать исключение в случае ошибки (опционально, по умолчанию true).
         * @return количество обработанных строк.
         */
        @JvmOverloads
        fun <T: Any> entities(table: String,
                              entities: Collection<T>,
                              message: String? = null,
                              needFail: Boolean = true
        ): Int = entities(null, null, table, entities, message, needFail)
    }

    /**
     * These are public wrappers around DbHelper's single cached connection, for code that needs
     * raw JDBC. Each DbHelper has one such connection at a time.
     */
    class Connections(private val dbHelper: DbHelper) {

        /**
         * Метод возвращает соединение с БД. Обычно не используется, создан под нестандартные задачи и не рекомендуется к применению.
         * Установленное соединение необходимо закрыть вручную методом closeConnection.
         * Используйте функции-обертки, такие, как вызов функций или процедур(DbHelper.Call), работа с данными(DbHelper.ExecuteQuery)!
         */
        @Throws(SQLException::class)
        fun getConnection(): Connection
            = dbHelper.getConnection()

        /**
         * Метод закрывает соединение с БД. Обычно не используется, создан под нестандартные задачи и не рекомендуется к применению.
         * Применяйте, если использовали getConnection(), или были проблемы с закрытием соединения при выполнении функции.
         */
        @Throws(SQLException::class)
        fun closeConnection() {
            // After this, the next getConnection opens a new connection from the data source.
            dbHelper.closeConnection()
        }
    }
}
