/*
 * Builds a pooled Postgres connection source and a doobie transactor over it, both tied to a ZIO
 * Scope so they are closed when the scope ends. Settings from DbConfig go into a plain Postgres
 * data source, which Hikari wraps. Queries run on a 32-thread pool and are logged at trace level.
 */
package io.alrelin.database.datasource

import com.zaxxer.hikari.{HikariConfig, HikariDataSource}
import doobie.ExecutionContexts
import doobie.util.log.LogEvent
import doobie.util.transactor.Transactor
import io.alrelin.config.DbConfig
import org.postgresql.ds.PGSimpleDataSource
import zio.*
import zio.interop.catz.*

import scala.util.chaining.*

object DataSourceUtils {

  def buildDataSourceAndDoobieTransactor(
      dbConfig: DbConfig
  ): URIO[Scope, (HikariDataSource, Transactor[Task] { type A = HikariDataSource })] =
    ZIO.acquireRelease(
      for {
        // Construction may do blocking I/O, so it runs on the blocking executor, and any failure
        // becomes a defect rather than a typed error.
        datasource <- ZIO
                        .attemptBlocking(dbConfig.pipe(hikariConfig).pipe(new HikariDataSource(_)))
                        .orDie

        // can be a re-used thread pool
        ce <- ExecutionContexts.fixedThreadPool[Task](32).toScopedZIO.orDie

        doobieTransactor = Transactor.fromDataSource[Task](datasource, ce, logHandler = Some(printSqlLogHandler))
      } yield datasource -> doobieTransactor
    ) { case (datasource, _) =>
      ZIO.attemptBlocking(datasource.close()).orDie
    }

  private def hikariConfig(dbConfig: DbConfig): HikariConfig = {
    val config     = new HikariConfig()
    val datasource = new PGSimpleDataSource()

    datasource.setUser(dbConfig.user)
    datasource.setServerNames(Array(dbConfig.host))
    datasource.setPortNumbers(Array(dbConfig.port))
    datasource.setSsl(dbConfig.ssl)
    datasource.setDatabaseName(dbConfig.database)
    dbConfig.password.foreach(datasource.setPassword)

    config.setReadOnly(dbConfig.readOnly)
    config.setDataSource(datasource)
    config.setMaximumPoolSize(dbConfig.maxPoolSize)
    // With auto-commit off, commit and rollback are left to the transactor.
    config.setAutoCommit(false)

    config
  }

  private def printSqlLogHandler: doobie.LogHandler[Task] = new doobie.LogHandler[Task] {
    // Each statement is logged as its label, then its SQL, then its arguments joined with commas.
    override def run(logEvent: LogEvent): Task[Unit] = ZIO.logTrace(
      s"""${logEvent.label}> ${logEvent.sql} | ${logEvent.args.mkString(",")}"""
    )
  }

}
