package io.alrelin.database.datasource

import doobie.util.transactor.Transactor
import io.alrelin.config.SharedDBConfig
import io.alrelin.database.datasource.DataSourceUtils.buildDataSourceAndDoobieTransactor
import zio.{Scope, Task, URLayer, ZIO, ZLayer}

import javax.sql.DataSource

final case class SharedDataSource(datasource: DataSource, dbConfig: SharedDBConfig, doobieTransactor: Transactor[Task])

/*
  The SharedDataSource layer is scoped. The connections will end when the application using it ends, as well as the connection pool
 */
object SharedDataSource {

  /**
   * Scoped layer, so the pool and transactor built here are released when the layer's scope
   * closes, not per use.
   */
  val layer: URLayer[SharedDBConfig, SharedDataSource] = ZLayer.scoped {
    ZIO.service[SharedDBConfig].flatMap(postgresDatasource(_))
  }

  /**
   * The full SharedDBConfig is kept alongside the pool, though only its dbConfig part is used to
   * build it.
   */
  private def postgresDatasource(sharedDBConfig: SharedDBConfig): ZIO[Scope, Nothing, SharedDataSource] =
    buildDataSourceAndDoobieTransactor(sharedDBConfig.dbConfig).map { case (datasource, doobieTransactor) =>
      SharedDataSource(datasource, sharedDBConfig, doobieTransactor)
    }

}
